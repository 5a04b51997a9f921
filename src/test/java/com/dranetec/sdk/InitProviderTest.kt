/*
 * Checks that bringing the SDK up in a Robolectric app leaves the shared application scope ready
 * to use: its data store round-trips a string, the account starts out not valid and the event
 * database starts empty.
 */
package com.dranetec.sdk

import com.dranetec.sdk.utils.ApplicationScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitProviderTest {
    @Test
    fun providerFromTheManifestInitialisesTheApplicationScope() {
        TestSdk.bringUp()
        val scope = ApplicationScope.INSTANCE

        scope.dataStore.putString("greeting", "hello")
        assertEquals("hello", scope.dataStore.getString("greeting", null))
        assertFalse(scope.account.isAccountValid())
        assertEquals(0L, scope.dbHelper.eventsCount)
    }
}
