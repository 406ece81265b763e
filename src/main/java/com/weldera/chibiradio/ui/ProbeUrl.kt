/*
 * Hands the URL to the prober and returns its Probe.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Probe

internal fun AppViewModel.probeUrl(url: String): Probe = prober.probe(url)
