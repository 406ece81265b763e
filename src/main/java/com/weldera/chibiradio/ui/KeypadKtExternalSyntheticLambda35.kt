package com.weldera.chibiradio.ui
