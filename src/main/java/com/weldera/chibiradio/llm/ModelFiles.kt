package com.weldera.chibiradio.llm

/**
 * Checks and sorts the file names found in the models directory.
 */
object ModelFiles {
    /**
     * Only a plain file name passes: path separators and ".." are rejected, the .gguf suffix
     * ignores case, and at most 200 characters are allowed.
     */
    fun safeName(name: String) =
        name.endsWith(".gguf", true) && '/' !in name && '\\' !in name &&
            ".." !in name && name.length <= 200

    /**
     * Catalog entries whose file is present in [listing] with a safe name
     * and exactly the catalog size.
     */
    fun installed(
        listing: List<Pair<String, Long>>,
        catalog: List<ModelSpec> = ModelCatalog.entries,
    ): List<ModelSpec> =
        listing.filter { safeName(it.first) }
            // A file only counts as installed when both its name and its
            // on-disk size match a catalog entry.
            .mapNotNull { (name, length) ->
                catalog.find { it.file == name && it.sizeBytes == length }
            }

    /** Names in [listing] that can be deleted:
     *  * a .part file, unless it is the partial of [downloading];
     *  * a .gguf file that isn't an installed catalog entry (by name and size). */
    fun garbage(
        listing: List<Pair<String, Long>>,
        catalog: List<ModelSpec> = ModelCatalog.entries,
        /** File currently being downloaded; its .part is kept. */
        downloading: String? = null,
    ): List<String> =
        listing.map { it.first }.filter { name ->
            if (name.endsWith(".part")) {
                // A .part file is kept only when its name without ".part" equals [downloading].
                // With no download running, every .part file is listed. This suffix check is
                // case-sensitive.
                name.removeSuffix(".part") != downloading
            } else {
                // A catalog-named file with the wrong size is not installed, so it is listed as
                // garbage.
                name.endsWith(".gguf", true) && installed(listing, catalog).none { it.file == name }
            }
        }
}
