package com.example.data

import com.example.data.api.EmsApiService
import com.example.data.api.EmsMultipart
import com.example.data.api.EmsPhotoResult
import com.example.data.api.EmsSession
import com.example.model.EvidencePhoto
import java.io.File

// Satu kali unggah foto bukti beserta metadatanya sebagai bagian multipart
internal fun uploadPhotoOnceLambda(
    trafoId: String,
    file: File,
    foto: EvidencePhoto,
    measurementId: String,
): suspend (EmsApiService) -> EmsPhotoResult = { service ->
    val part = EmsMultipart.photoPart(file)
    service.uploadPhoto(
        trafoId,
        part,
        EmsMultipart.text("monitoring")!!,
        EmsMultipart.text(foto.subject)!!,
        EmsMultipart.text(foto.id)!!,
        EmsMultipart.text(measurementId),
        EmsMultipart.text(foto.lat?.toString()),
        EmsMultipart.text(foto.lng?.toString()),
        EmsMultipart.text(foto.takenAt),
        EmsMultipart.text(foto.fieldSlot),
        EmsMultipart.text(foto.fieldKey),
        EmsSession.deviceId,
    )
}
