/*
 * Stand-in for the D8/R8 marker annotation on desugared companion classes; the served r8 jar does
 * not hold it.
 */
package com.android.tools.r8.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SynthesizedClassV2 {

    int kind();

    String versionHash();
}
