package com.zal;

/** A boot class whose package only shares its first letters with ours. */
public class ZalApplication {
}
