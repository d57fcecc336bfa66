// Stand-in for com.radaee.pdf.Document (the Radaee PDF SDK, on no registry).
// Only the members the legacy app calls: Open, Close, IsOpened, IsEncrypted, GetPageCount.
// It reads the file itself: a PDF header, an /Encrypt entry and the /Type /Page objects.
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private String mText;

    /** 0 when opened; -10 when the file can't be read, -3 when it is no PDF. */
    public int Open(String path, String password) {
        Close();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return -10;
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            return -3;
        }
        mText = text;
        return 0;
    }

    public void Close() {
        mText = null;
    }

    public boolean IsOpened() {
        return mText != null;
    }

    public boolean IsEncrypted() {
        return mText != null && mText.contains("/Encrypt");
    }

    public int GetPageCount() {
        if (mText == null) {
            return 0;
        }
        int count = 0;
        Matcher matcher = PAGE.matcher(mText);
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
