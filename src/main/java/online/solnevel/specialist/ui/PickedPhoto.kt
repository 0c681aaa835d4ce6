package online.solnevel.specialist.ui

// A picked photo: its bytes and file name.
data class PickedPhoto(val bytes: ByteArray, val fileName: String) {
    /**
     * Arrays compare by reference, so bytes are compared by content.
     */
    override fun equals(other: Any?): Boolean =
        other is PickedPhoto && fileName == other.fileName && bytes.contentEquals(other.bytes)
    /**
     * Matches equals: equal photos give equal hashes.
     */
    override fun hashCode(): Int = 31 * bytes.contentHashCode() + fileName.hashCode()
}
