// Stand-in for com.radaee.pdf.Document (the Radaee PDF SDK, on no registry).
// Only the members the legacy app calls: Open, Close, IsOpened, IsEncrypted, GetPageCount.
// It hands the file on to Apache PDFBox, which reads the PDF's structure (compressed object streams too).
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class Document {
    private PDDocument mDocument;

    /** 0 when opened; -10 when the file can't be read, -3 when it is no PDF (or the password doesn't open it). */
    public int Open(String path, String password) {
        Close();
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return -10;
        }
        try {
            mDocument = Loader.loadPDF(file, password);
        } catch (IOException e) {
            return -3;
        }
        return 0;
    }

    public void Close() {
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException ignored) {
            }
            mDocument = null;
        }
    }

    public boolean IsOpened() {
        return mDocument != null;
    }

    public boolean IsEncrypted() {
        return mDocument != null && mDocument.isEncrypted();
    }

    public int GetPageCount() {
        return mDocument == null ? 0 : mDocument.getNumberOfPages();
    }
}
