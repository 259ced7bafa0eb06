package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for the uni-app SDK: what the page says of one component; here only its reference. */
public class AbsComponentData {

    private final String mRef;

    public AbsComponentData(String ref) {
        this.mRef = ref;
    }

    public String getRef() {
        return mRef;
    }
}
