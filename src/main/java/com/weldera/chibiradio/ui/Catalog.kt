/*
 * Declares four plain enum constants, with no fields or behavior of their own.
 */
package com.weldera.chibiradio.ui

enum class Catalog { LOADING, OK, OFFLINE_CACHE, OFFLINE_EMPTY }
