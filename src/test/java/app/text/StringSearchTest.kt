/*
 * Checks that containsY matches only a lowercase y, as in a quoted JavaScript result, and that
 * null input is refused with a message naming <this>.
 */
package app.text

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StringSearchTest {

    @Test
    fun containsYFindsOnlyLowercaseYAndRefusesNull() {
        assertTrue(StringSearch.containsY("\"y\""))
        assertFalse(StringSearch.containsY("\"Y\""))
        assertFalse(StringSearch.containsY(""))
        val e = assertThrows(NullPointerException::class.java) { StringSearch.containsY(null) }
        assertTrue(e.message!!.contains("<this>"))
    }
}
