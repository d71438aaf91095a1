package com.pridarex.kmmcommons.network

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * Fills a multipart form with the parameters and the file of the given content
 */
@PublishedApi
internal class MultipartFormPart(private val content: MultipartContent) : (FormBuilder) -> Unit {

    /**
     * Parameters are appended before the file, so they precede it in the form.
     */
    override fun invoke(form: FormBuilder) {
        // Add all parameters
        content.params.forEach { (key, value) ->
            form.append(key, value)
        }

        // Add the file
        form.append(
            key = content.name,
            value = content.content,
            headers = Headers.build {
                // Only the file part carries a Content-Type header.
                append(HttpHeaders.ContentType, content.mimeType)
            }
        )
    }
}
