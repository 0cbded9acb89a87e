// Stand-in for MPAndroidChart's XAxis (the library is not served): the stand-in BarChart draws one
// label under each bar, turned by the rotation angle.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private float mLabelRotationAngle;

    public void setLabelRotationAngle(float angle) {
        mLabelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return mLabelRotationAngle;
    }
}
