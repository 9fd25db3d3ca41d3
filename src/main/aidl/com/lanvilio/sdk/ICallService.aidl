package com.lanvilio.sdk;

/**
 * The device's call service. The SDK only looks it up and watches it die; it calls no method of it.
 */
interface ICallService {
}
