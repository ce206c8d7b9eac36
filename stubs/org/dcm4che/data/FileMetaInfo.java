// Stand-in for dcm4che 1.x (org.dcm4che.data.FileMetaInfo), which no registry serves:
// the transfer syntax named in a file's meta information.
package org.dcm4che.data;

public class FileMetaInfo {

    private final String transferSyntaxUID;

    FileMetaInfo(String prmTransferSyntaxUID) {
        transferSyntaxUID = prmTransferSyntaxUID;
    }

    public String getTransferSyntaxUID() {
        return transferSyntaxUID;
    }
}
