// Stand-in for MPAndroidChart's Legend (the library is not served): the stand-in charts draw no
// legend, so only the enabled flag is kept.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
