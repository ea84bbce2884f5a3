/*
 * Checks two small helpers under Robolectric. The first test checks that
 * AsyncHandlers.createHandler binds to the given looper and marks the messages it sends as
 * asynchronous. The second checks that TextFunction, built from a target and a kind number,
 * behaves differently for each kind.
 */
package com.nornenor.endpointlite

import android.os.Looper
import android.os.Message
import app.util.TextFunction
import compat.AsyncHandlers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** compat.AsyncHandlers.createHandler and each kind of app.util.TextFunction. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun createHandlerGivesAnAsyncHandlerOnThatLooper() {
        val looper = Looper.getMainLooper()
        val handler = AsyncHandlers.createHandler(looper)
        assertSame(looper, handler.looper)
        var ran = false
        // Message.obtain with a callback makes the handler run that callback. The asynchronous
        // flag is read only after sendMessage, since sending through the handler is what sets it,
        // and idling the looper then runs the callback.
        val message = Message.obtain(handler) { ran = true }
        handler.sendMessage(message)
        assertTrue(message.isAsynchronous)
        shadowOf(looper).idle()
        assertTrue(ran)
    }

    @Test
    fun textFunctionDoesEachOfItsFourKinds() {
        val list = arrayListOf("a")
        // Kind 0 turns its argument into text, except the collection it was built on, which shows
        // as (this Collection). Kind 1 appends to that list and returns Unit. Kind 2 puts the
        // built string in front. Kind 3 takes the substring over an inclusive range, so 2..4 of
        // Stock gives ock.
        assertEquals("42", TextFunction(list, 0)(42))
        assertEquals("(this Collection)", TextFunction(list, 0)(list))
        assertEquals(Unit, TextFunction(list, 1)("b"))
        assertEquals(listOf("a", "b"), list)
        assertEquals("pre-fix", TextFunction("pre-", 2)("fix"))
        assertEquals("ock", TextFunction("Stock", 3)(2..4))
    }
}
