/*
 * Custom stations resolve separately and local ones keep streamUrl; others use click()'s answer,
 * or streamUrl on failure or null.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.ExtraStations
import com.weldera.chibiradio.data.Station

internal suspend fun AppViewModel.resolveUrl(st: Station) =
    if (st.isCustom) resolveCustom(st)
    else if (ExtraStations.isLocal(st.uuid)) st.streamUrl
    else runCatching { client.click(st.uuid) }.getOrNull() ?: st.streamUrl
