/*
 * Builds one multipart field per value of a queued reading and sends them with the photo in a
 * single readNumber call, returning the server's result.
 */
package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsHasilBaca
import com.example.data.api.EmsMultipart
import com.example.data.api.EmsSession
import com.example.ocr.PenafsirAngka

import java.io.File

/**
 * Kirim satu pembacaan tertunda ke server sebagai multipart (foto + metadata teks).
 */
internal suspend fun kirimBacaan(
    service: EmsApiService,
    file: File,
    b: GarduRepository.BacaanTertunda,
): EmsHasilBaca {
    val photoPart = EmsMultipart.photoPart(file)
    // fieldKey and label use !!, so a null from EmsMultipart.text here throws before any request
    // is made.
    val fieldKeyPart = EmsMultipart.text(b.fieldKey)!!
    val labelPart = EmsMultipart.text(b.label)!!
    val unitPart = EmsMultipart.text(b.satuan)
    // Optional numbers are formatted with PenafsirAngka.tulisAngka only when present; a missing
    // one passes null to EmsMultipart.text.
    val minPart = EmsMultipart.text(b.min?.let(PenafsirAngka::tulisAngka))
    val maxPart = EmsMultipart.text(b.maks?.let(PenafsirAngka::tulisAngka))
    val transformerIdPart = EmsMultipart.text(b.transformerId)
    // The device id comes from the current session, not from the queued reading.
    val deviceIdPart = EmsMultipart.text(EmsSession.deviceId)
    val typedValuePart = EmsMultipart.text(b.typedValue?.let(PenafsirAngka::tulisAngka))
    val slotPart = EmsMultipart.text(b.slot)

    return service.readNumber(
        photo = photoPart,
        fieldKey = fieldKeyPart,
        label = labelPart,
        unit = unitPart,
        min = minPart,
        max = maxPart,
        transformerId = transformerIdPart,
        deviceId = deviceIdPart,
        typedValue = typedValuePart,
        slot = slotPart,
        )
}
