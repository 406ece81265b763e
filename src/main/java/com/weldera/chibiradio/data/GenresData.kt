package com.weldera.chibiradio.data

/** Drop rules: tags that are technical / non-musical / meta. Exact anchored match of the whole tag
 * (lowercased, collapsed whitespace). */
const val GENRE_TECHNICAL =
    "^(aac\\+?|mp3|ogg|opus|flac|https?|hls|m3u8|\\d+\\s*k(bit|bps|b)?(/s)?|\\d+\\s*kbit/s|\\d+kbps|" +
        "(internet|online|web|local|regional|public|national|commercial)? ?radio|" +
        "онлайн-радіо|онлайн-радио|" +
        "music|other|misc|mix|mixed|various|varied|разное|різне|entertainment|best music for you|" +
        "dazzling music|ukraine|ukrainian|\u0443\u043a\u0440\u0430\u0457\u043d\u0430|украина|" +
        "ua|ai generated|ad|ncs|no-copyright|gaming" +
        ")$"

/** Canonical genre ids in display order; "other" is the fallback. */
val GENRE_IDS: List<String> = listOf(
    "pop", "rock", "dance", "hiphop", "jazz", "classical", "chanson", "retro", "news", "kids",
    "christian", "folk", "metal", "lounge", "other",
)

/** Genre id → synonym regexes, matched against the lowercased tag. Ukrainian and Russian forms included. */
val GENRE_SYNONYMS: Map<String, List<String>> = linkedMapOf(
    "pop" to listOf(
        "\\bpop\\b", "\\bk-?pop\\b", "^top ?(40|100)?$", "^hot ac$", "adult contemporary", "^mainstream$",
        "^chart", "\\bпоп\\b", "\\bпопс", "популярн", "\\bестрад", // Ukrainian + Russian
    ),
    "rock" to listOf(
        "\\brock\\b", "\\bpunk\\b", "^alternative$", "\\bgrunge\\b", "\\bindie\\b", "\\bsurf\\b",
        "^new wave$", "\\bрок\\b", "\\bпанк\\b", // Ukrainian + Russian
    ),
    "dance" to listOf(
        "\\bdance\\b", "\\bdisco\\b", "\\bhouse\\b", "\\btechno\\b", "\\btrance\\b", "\\bedm\\b", "electr",
        "drum ?(and|&|'n'|n) ?bass", "\\bdnb\\b", "\\bdubstep\\b", "^progressive( (house|trance))?$", "^deep$",
        "\\bclub\\b", "\\bbreakbeat\\b", "танц", "дискотек", "\\bдиско\\b", // Ukrainian + Russian
        "електрон", "электрон", // Ukrainian + Russian
        "\\bхаус\\b", "\\bтранс\\b", // Ukrainian + Russian
    ),
    "hiphop" to listOf(
        "hip[- ]?hop", "\\brap\\b", "\\brnb\\b", "\\br&b\\b", "rhythm and blues", "\\btrap\\b", "\\bphonk\\b",
        "хіп-?хоп", "хип-?хоп", "\\bреп\\b", "\\bрэп\\b", // Ukrainian + Russian
    ),
    "jazz" to listOf(
        "\\bjazz\\b", "\\bblues\\b", "\\bswing\\b", "\\bsoul\\b", "^smooth$", "\\bbossa",
        "джаз", "блюз", // Ukrainian + Russian
    ),
    "classical" to listOf(
        "^classic$", "\\bclassical\\b", "\\bopera\\b", "symphon", "orchestra", "\\bbaroque\\b",
        "класич", "классич", // Ukrainian + Russian
        "\\bопер", "симфон", // Ukrainian + Russian
    ),
    "chanson" to listOf(
        "chanson", "shanson", "шансон",
        "блатн", // Ukrainian + Russian
    ),
    "retro" to listOf(
        "\\bretro\\b", "\\boldies\\b", "\\bhits?\\b", "^(19)?[5-9]0'?s$", "^(20)?00'?s$", "^2000s$", "\\bdecades\\b",
        "\\bgold(en)?\\b", "\\bdisco\\b",
        "ретро", "\\bхіт", "\\bхит", "золот", // Ukrainian + Russian
    ),
    "news" to listOf(
        "\\bnews\\b", "\\binfo(rmation)?\\b", "\\btalk\\b", "\\bpolitic", "\\bpodcast", "\\bhumou?r\\b",
        "\\bcomedy\\b", "\\bmilitary\\b", "\\bspoken\\b",
        "новин", "новост", // Ukrainian + Russian
        "інформ", "информ", "розмов", "разговор", "політ", "полит", // Ukrainian + Russian
        "гумор", "юмор", // Ukrainian + Russian
    ),
    "kids" to listOf(
        "\\bchild", "\\bkids?\\b", "\\btales\\b", "\\bfairy",
        "дитяч", "детск", "\\bдіт", "\\bдет(и|ей)\\b", "казк", "сказк", // Ukrainian + Russian
    ),
    "christian" to listOf(
        "christ", "\\breligio", "catholi", "katholi", "\\bgospel\\b", "worship", "\\bpraise\\b", "\\bprayer",
        "word of god", "\\bchurch\\b", "orthodox", "\\bbible\\b",
        "христи", "християн", "церк", "духовн", "молит", "православ", "біблі", "библи", // Ukrainian + Russian
    ),
    "folk" to listOf(
        "\\bfolk\\b", "\\bcountry\\b", "\\bethno\\b",
        "народн", "фолк", "\\bетно", "\\bэтно", // Ukrainian + Russian
    ),
    "metal" to listOf("\\bmetal\\b", "метал"), // Ukrainian + Russian
    "lounge" to listOf(
        "lounge", "\\bchill", "\\brelax", "\\bambient\\b", "downtempo", "lo-?fi", "easy listening", "meditat",
        "new age", "\\bhealing\\b", "\\bstudy\\b", "\\bfocus\\b", "atmospheric", "deep space", "\\bspa\\b",
        "\\bsleep\\b",
        "лаунж", "релакс", "розслаб", "расслаб", "спокій", "спокойн", "медитац", // Ukrainian + Russian
    ),
)
