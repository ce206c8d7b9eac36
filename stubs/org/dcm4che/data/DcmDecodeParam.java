// Stand-in for dcm4che 1.x (org.dcm4che.data.DcmDecodeParam), which no registry serves:
// the transfer syntax in which a dataset is written.
package org.dcm4che.data;

public class DcmDecodeParam {

    private final String transferSyntaxUID;

    private DcmDecodeParam(String prmTransferSyntaxUID) {
        transferSyntaxUID = prmTransferSyntaxUID;
    }

    public static DcmDecodeParam valueOf(String prmTransferSyntaxUID) {
        return new DcmDecodeParam(prmTransferSyntaxUID);
    }

    String getTransferSyntaxUID() {
        return transferSyntaxUID;
    }
}
