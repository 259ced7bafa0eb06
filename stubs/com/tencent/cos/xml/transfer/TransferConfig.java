package com.tencent.cos.xml.transfer;

/** Stand-in for the Tencent COS SDK (not served here): transfer settings; the stand-in always uploads in one PUT. */
public class TransferConfig {

    private TransferConfig() {
    }

    public static class Builder {

        public Builder setDivisionForUpload(long divisionForUpload) {
            return this;
        }

        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
