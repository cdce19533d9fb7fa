/*
 * Builds a DicomObject with SOP identifiers, a patient name and birth date, writes it to a file,
 * reads that file into a fresh object and prints its elements with their VRs to standard output.
 */
package example;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.garberex.dicom.DDate;
import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Person;

/** The README's example: build a DicomObject, write it to a file, read it back and dump it. */
public class ReadmeExample
{
    public static void main(String[] args) throws Exception
    {
        // The first argument, if any, names the output file; otherwise it goes in the working
        // directory.
        String file = args.length > 0 ? args[0] : "example.dcm";

        DicomObject dicom = new DicomObject();
        dicom.set(DDict.dSOPClassUID, "1.2.840.10008.5.1.4.1.1.7");
        dicom.set(DDict.dSOPInstanceUID, "1.2.3.4.5");
        dicom.set(DDict.dPatientName, new Person("Doe^John"));
        dicom.set(DDict.dPatientBirthDate, new DDate("19700102"));
        dicom.setTransferSyntax(8194);
        try (OutputStream out = new FileOutputStream(file)) {
            dicom.write(out, true);
        }

        DicomObject read = new DicomObject();
        try (InputStream in = new FileInputStream(file)) {
            read.read(in);
        }
        read.dumpVRs(System.out);
    }
}
