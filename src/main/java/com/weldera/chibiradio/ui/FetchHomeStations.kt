/*
 * Fetches stations for the home country setting, with failure wrapped in Result.
 */
package com.weldera.chibiradio.ui

internal suspend fun AppViewModel.fetchHomeCountryStations() = runCatching { client.countryStations(settings.homeCountry) }
