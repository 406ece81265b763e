package com.weldera.chibiradio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.Settings

// Eintrag eines lokalen Modells; Tipp wählt es aus und stößt ein Neuzeichnen an.
@Composable
internal fun KAiSettingsModelItem(screen: KScreen, st: Settings, m: String, tick: MutableIntState) {
    KItem(screen = screen, id = "m:" + m, title = m, selected = m == st.aiLocalModel, onClick = remember(st, m) {
        {
            st.aiLocalModel = m
            // Bumping tick is what redraws the list, so the selection moves to the model just
            // tapped.
            tick.intValue++
        }
    })
}
