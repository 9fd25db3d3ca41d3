package com.lanvilio.sdk.base.light;

parcelable YLLightDevice;
