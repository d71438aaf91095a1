package com.pridarex.kmmcommons.network

/**
 * Defines an Entity class for Multipart requests
 *
 * ex.
 *
 * POST
 * multipart/form-data
 * name: uploadRequest
 * Content-Type: application/json
 *
 * {
 *    name: "Sample",
 *    language: "Kotlin"
 * }
 *
 * @property name key in the multipart post
 * @property content the raw bytes of the multipart part.
 * @property mimeType Mime type of the content ex: image/jpg
 * @property params will be appended to the headers of the part
 */
data class MultipartContent(
  val name: String,
  val content: ByteArray,
  val mimeType: String,
  val params: Map<String, String> = mapOf(),
) {
  /**
   * Arrays compare by reference, so content is compared element by element. mimeType and params
   * are ignored, so parts differing only in those are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as MultipartContent

    if (name != other.name) return false
    if (!content.contentEquals(other.content)) return false

    return true
  }

  override fun hashCode(): Int {
    // Hashes the same fields equals compares, so equal parts always share a hash.
    var result = name.hashCode()
    result = 31 * result + content.contentHashCode()
    return result
  }
}
