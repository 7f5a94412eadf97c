/*
 * Checks that the SDK's ConnectionModel compares by value: two default models are equal with equal
 * hash codes, a model equals its inner model, and setting a common name matches the constructor
 * that takes one.
 */
package com.pelvaro.sdk.security.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ConnectionModelTest {

    @Test
    public void modelsCompareByValue() {
        ConnectionModel first = new ConnectionModel();
        ConnectionModel second = new ConnectionModel();
        // A default model allows exactly these two protocols, in this order.
        assertArrayEquals(new String[] { "TLSv1.2", "TLSv1.3" },
                first.getInnerConnectionModel().getAllowedProtocols());
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertEquals(first, first.getInnerConnectionModel());

        second.setCommonName("localhost");
        assertNotEquals(first, second);
        assertEquals(new ConnectionModel("localhost"), second);
        assertEquals(new ConnectionModel("localhost").hashCode(), second.hashCode());
    }
}
