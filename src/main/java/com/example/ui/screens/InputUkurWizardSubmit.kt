package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.data.DeviceLocation
import com.example.data.FotoKolom
import com.example.data.GarduRepository
import com.example.data.MeasurementDraft
import com.example.data.PhotoStore
import com.example.data.SyncResult
import com.example.data.api.EmsJurusanInput
import com.example.model.EvidencePhoto
import com.example.model.JurusanReading
import com.example.model.K3CheckItem
import com.example.model.SlotKolom

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kirim laporan ukur gardu ([GarduRepository.submitMeasurementReport]). Foto kolom gardu dikecilkan
 * lalu dilampirkan bersama [photos]; jurusan yang belum terisi dibuang kecuali ada slot di
 * [slotMenahanKirim] untuk indeksnya, dan kunci slot `j<idx>_` dipetakan ulang ke indeks kirim.
 * Draf dan foto kolom hanya dilepas bila hasilnya tidak ditolak.
 */
internal suspend fun submitInputUkurWizard(
    jurusanList: SnapshotStateList<JurusanReading>,
    slotMenahanKirim: Set<String>,
    rVal: Double, sVal: Double, tVal: Double, nVal: Double,
    photos: SnapshotStateList<EvidencePhoto>,
    selectedGarduCode: MutableState<String>,
    k3Items: MutableState<List<K3CheckItem>>,
    fieldNotes: MutableState<String>,
    selectedSession: MutableState<String>,
    selectedWeather: MutableState<String>,
    rVoltInput: MutableState<String>, sVoltInput: MutableState<String>, tVoltInput: MutableState<String>,
    rsVoltInput: MutableState<String>, stVoltInput: MutableState<String>, trVoltInput: MutableState<String>,
    rPfInput: MutableState<String>, sPfInput: MutableState<String>, tPfInput: MutableState<String>,
    pkIRInput: MutableState<String>, pkISInput: MutableState<String>, pkITInput: MutableState<String>,
    pkINInput: MutableState<String>, pkVRInput: MutableState<String>, pkVSInput: MutableState<String>,
    pkVTInput: MutableState<String>,
    alatUkurHarmonisa: MutableState<String>, gpsFix: MutableState<DeviceLocation.Fix?>,
    submitOutcome: MutableState<GarduRepository.MeasurementOutcome?>,
    isSubmitting: MutableState<Boolean>,
    currentStep: MutableIntState,
) {
    // Foto kolom gardu dibaca dan dikecilkan di Dispatchers.IO, lalu dijadikan evidence.
    val fotoKolomGardu = withContext(Dispatchers.IO) {
        // The gardu code is read again here and after submission. If selectedGarduCode changes
        // during the suspend, the photos, report and cleanup could refer to different codes.
        FotoKolom.semua(selectedGarduCode.value).map { entri ->
            // Kecilkan JPEG di tempat sebelum dijadikan evidence.
            PhotoStore.shrinkInPlace(File(entri.path))
            // Each column photo gets a new random id on every submission, so repeating the
            // submission does not reuse earlier ids.
            EvidencePhoto(
                id = "gardu-kolom-${UUID.randomUUID()}",
                path = entri.path,
                subject = SlotKolom.subjek(entri.slot),
                takenAt = entri.takenAt,
                lat = entri.lat,
                lng = entri.lng,
                fieldSlot = entri.slot,
                fieldKey = entri.fieldKey,
            )
        }
    }

    // Butir K3 yang belum dicentang dicatat di catatan laporan.
    val skippedK3 = k3Items.value.filter { !it.isChecked }
    // Catatan = catatan lapangan (bila tidak kosong) • status K3.
    val infoK3 = buildString {
        fieldNotes.value.trim().takeIf { it.isNotBlank() }?.let { append(it) }
        // The separator is added only when field notes were appended, so an empty note yields just
        // the K3 status with no leading " • ".
        if (isNotEmpty()) append(" • ")
        if (skippedK3.isEmpty()) append("K3: seluruh butir terpenuhi")
        else append("K3 belum terpenuhi: ${skippedK3.joinToString("; ") { it.title }}")
    }
    // Jurusan yang belum terisi tetap dikirim bila ada slot penahan kirim untuk indeksnya.
    val filledJurusans = jurusanList.withIndex().filter { (idx, j) ->
        j.isCurrentFilled() || slotMenahanKirim.any { it.startsWith("j${idx}_") }
    }
    // Peta indeks asli → indeks kirim.
    val indeksKirim = filledJurusans.mapIndexed { i, iv -> iv.index to i }.toMap()
    // Kunci `j<idx>_<slot>` dipetakan ke indeks kirim; kunci tanpa pola itu diteruskan apa adanya,
    // kunci yang jurusannya tidak dikirim dibuang.
    val slotMenahanKirimTerpeta: Map<String, String> =
        slotMenahanKirim.mapNotNull { key ->
            val cocok = Regex("^j(\\d+)_(.+)$").find(key)
                ?: return@mapNotNull key to key
            // A key that matches the pattern but whose index does not parse as an Int (for
            // example, one too large) is dropped rather than passed through unchanged.
            val lama = cocok.groupValues[1].toIntOrNull() ?: return@mapNotNull null
            // Keys whose jurusan was filtered out are dropped, so the map only ever refers to
            // indices that exist in the jurusans list being sent. Example: if jurusans 0 and 2 are
            // sent, "j2_foto" becomes "j1_foto" and "j1_foto" is dropped.
            val idxKirim = indeksKirim[lama] ?: return@mapNotNull null
            key to "j${idxKirim}_${cocok.groupValues[2]}"
        }.toMap()
    // This call suspends. isSubmitting is only reset after it returns, so if it throws,
    // isSubmitting stays true and the step does not change.
    val outcome = GarduRepository.submitMeasurementReport(
        slotGardu = selectedGarduCode.value,
        sessionWaktu = selectedSession.value,
        cuaca = selectedWeather.value,
        rAmp = rVal,
        sAmp = sVal,
        tAmp = tVal,
        trafoTitikNolIR = nVal,
        // Tegangan fasa kosong/tidak valid → 220 V.
        rVoltTrafo = rVoltInput.value.toDoubleOrNull() ?: 220.0,
        sVoltTrafo = sVoltInput.value.toDoubleOrNull() ?: 220.0,
        tVoltTrafo = tVoltInput.value.toDoubleOrNull() ?: 220.0,
        rsVolt = JurusanReading.num(rsVoltInput.value),
        stVolt = JurusanReading.num(stVoltInput.value),
        trVolt = JurusanReading.num(trVoltInput.value),
        rPf = JurusanReading.num(rPfInput.value),
        sPf = JurusanReading.num(sPfInput.value),
        tPf = JurusanReading.num(tPfInput.value),
        pkIR = JurusanReading.num(pkIRInput.value),
        pkIS = JurusanReading.num(pkISInput.value),
        pkIT = JurusanReading.num(pkITInput.value),
        pkIN = JurusanReading.num(pkINInput.value),
        pkVR = JurusanReading.num(pkVRInput.value),
        pkVS = JurusanReading.num(pkVSInput.value),
        pkVT = JurusanReading.num(pkVTInput.value),
        alatUkurHarmonisa = alatUkurHarmonisa.value,
        latitude = gpsFix.value?.lat,
        longitude = gpsFix.value?.lng,
        // Akurasi GPS <= 0 dikirim sebagai null.
        gpsAccuracyM = gpsFix.value?.accuracyM?.takeIf { it > 0.0 },
        catatan = infoK3,
        jurusans = filledJurusans.map { iv ->
            val j = iv.value
            // The order of this list follows filledJurusans, so the list position matches the send
            // index used in photoPlaceholderMap.
            EmsJurusanInput(
                jurusan = j.name,
                i_r = j.rAmp,
                i_s = j.sAmp,
                i_t = j.tAmp,
                i_n = j.nAmp,
                // Bila memakai tegangan utama, tegangan per jurusan dikirim 0.
                v_r = if (j.pakaiTeganganUtama) 0.0 else JurusanReading.num(j.vR),
                v_s = if (j.pakaiTeganganUtama) 0.0 else JurusanReading.num(j.vS),
                v_t = if (j.pakaiTeganganUtama) 0.0 else JurusanReading.num(j.vT),
                pakai_tegangan_utama = j.pakaiTeganganUtama,
                nh_fuse_r = JurusanReading.int(j.nhR),
                nh_fuse_s = JurusanReading.int(j.nhS),
                nh_fuse_t = JurusanReading.int(j.nhT),
                notes = j.notes.trim(),
            )
        },
        // Foto yang sudah ada ditambah foto kolom.
        photos = photos.toList() + fotoKolomGardu,
        photoPlaceholderMap = slotMenahanKirimTerpeta,
    )
    // Draf dan foto kolom hanya dilepas bila laporan tidak ditolak.
    if (outcome.result !is SyncResult.Rejected) {
        // The draft and column photos are kept after a Rejected result, so the user can retry
        // without re-entering data. Any other result, including non-rejection failures, releases
        // them.
        MeasurementDraft.clear(selectedGarduCode.value)
        // The column photos are released only after submitMeasurementReport returns, because the
        // evidence sent points to these file paths.
        FotoKolom.lepas(selectedGarduCode.value)
    }
    // The outcome is written before moving to the step, so the destination step can already read
    // the result.
    submitOutcome.value = outcome
    isSubmitting.value = false
    // Pindah ke langkah 6.
    currentStep.intValue = 6
}
