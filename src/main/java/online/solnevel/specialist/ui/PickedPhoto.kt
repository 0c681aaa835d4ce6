package online.solnevel.specialist.ui

// A picked photo: its bytes and file name, with its type and caption.
data class PickedPhoto(val bytes: ByteArray, val fileName: String, val mime: String = "image/jpeg", val caption: String = "") {
    /**
     * Arrays compare by reference, so bytes are compared by content.
     */
    override fun equals(other: Any?): Boolean =
        other is PickedPhoto && fileName == other.fileName && mime == other.mime && caption == other.caption &&
            bytes.contentEquals(other.bytes)
    /**
     * Matches equals: equal photos give equal hashes.
     */
    override fun hashCode(): Int = 31 * bytes.contentHashCode() + fileName.hashCode()
}
