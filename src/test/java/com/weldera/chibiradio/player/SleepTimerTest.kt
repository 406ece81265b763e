package com.weldera.chibiradio.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SleepTimerTest {
    @Test
    fun fadesOverTheLastThirtySecondsThenExpires() {
        var now = 1_000L
        val t = SleepTimer { now }
        t.start(1)
        assertTrue(t.active)
        assertEquals(1f, t.volumeFactor(), 0f)
        assertEquals("1:00", SleepTimer.format(t.remainingMs()))
        now += 45_000
        assertEquals(0.5f, t.volumeFactor(), 0.001f)
        assertFalse(t.expired())
        now += 15_000
        assertTrue(t.expired())
        assertEquals(0f, t.volumeFactor(), 0f)
        t.cancel()
        assertFalse(t.active)
        assertEquals(1f, t.volumeFactor(), 0f)
        assertEquals(0L, t.remainingMs())
    }
}
