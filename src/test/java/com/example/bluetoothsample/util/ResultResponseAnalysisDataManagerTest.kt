/*
 * Checks how ResultResponseAnalysisDataManager decodes a hex result frame into
 * ResultResponseAnalysisData. Every malformed frame must give the one fixed invalid value.
 */
package com.example.bluetoothsample.util

import com.example.bluetoothsample.model.ResultResponseAnalysisData
import org.junit.Assert.assertEquals
import org.junit.Test

class ResultResponseAnalysisDataManagerTest {
    // Result 2, check 1, 25-12-31 23:59:58, glucose photo 0xFFFF at 20-21, cavity 0xFFFF at 36-37.
    private val frame = "faff9530" + "0201" + "190c1f173b3a" + "00".repeat(8) + "ffff" + "00".repeat(14) +
        "ffff" + "00".repeat(14) + "00"
    /**
     * Each of the malformed frames below must decode to exactly this value.
     */
    private val invalid = ResultResponseAnalysisData("0xFAFF", "0x95", -1, 0, 1, "Invalid", -1, 999)

    @Test
    fun decodesResultFrame() {
        // 48 is the frame's length byte 0x30, and the year byte 0x19 (25) reads as 2025.
        assertEquals(ResultResponseAnalysisData("0xFAFF", "0x95", 48, 2, 1, "2025-12-31T23:59:58", -1, 65535),
            ResultResponseAnalysisDataManager().getAnalysisDataObj(frame))
    }

    @Test
    fun marksMalformedFramesInvalid() {
        // The four bad frames are: the last byte dropped, a header of fafe, an id of 96, and a
        // length of 31 (49) for 48 data bytes.
        for (bad in listOf(frame.dropLast(2), "fafe" + frame.drop(4), frame.replaceRange(4, 6, "96"), frame.replaceRange(6, 8, "31"))) {
            assertEquals(bad, invalid, ResultResponseAnalysisDataManager().getAnalysisDataObj(bad))
        }
    }
}
