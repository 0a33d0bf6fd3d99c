/*
 * Orders FotoKolom.Entri ascending by slot via compareValues; equal slots give zero.
 */
package com.example.ui.screens

import com.example.data.FotoKolom

class EntriSlotComparator : Comparator<FotoKolom.Entri> {
    override fun compare(o1: FotoKolom.Entri, o2: FotoKolom.Entri): Int {
        return compareValues(o1.slot, o2.slot)
    }
}
