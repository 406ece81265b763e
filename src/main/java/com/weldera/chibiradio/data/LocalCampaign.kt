/*
 * Groups a campaign id, link, local files and rotation interval in milliseconds.
 */
package com.weldera.chibiradio.data

import java.io.File

data class LocalCampaign(
    val id: String,
    val url: String,
    val files: List<File>,
    val rotateMs: Long,
)
