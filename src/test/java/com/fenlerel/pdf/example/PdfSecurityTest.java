package com.fenlerel.pdf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.persistence.PDFSecurityProfile;
import com.fenlerel.pdf.security.PDFSecurityConstants.CryptMethod;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecPermission;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecType;
import com.fenlerel.pdf.security.PDFSecurityHandler;
import com.fenlerel.pdf.security.PDFStandardSecurityHandler;

import java.io.File;
import java.util.EnumSet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A document's security settings through the example host's document. */
@RunWith(RobolectricTestRunner.class)
public class PdfSecurityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A one-page file, protected only when a policy is given, then opened through the activity as
     * a viewing intent would open it.
     */
    private PDFDocument open(String name, StandardProtectionPolicy policy) throws Exception {
        File file = folder.newFile(name);
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            if (policy != null)
                pdf.protect(policy);
            pdf.save(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get().getDocument();
    }

    @Test
    public void readsAnEncryptedFilesSettingsAndSetsAProfile() throws Exception {
        AccessPermission permission = new AccessPermission();
        permission.setCanModify(false);
        permission.setCanExtractContent(false);
        // Only an owner password is set. The empty user password lets the file open without
        // asking, which is why no user password is reported below.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-secret", "", permission);
        policy.setEncryptionKeyLength(128);
        // A 128-bit key with AES preferred comes back as AESV2.
        policy.setPreferAES(true);
        PDFDocument encrypted = open("encrypted.pdf", policy);
        PDFSecurityProfile read = new PDFStandardSecurityHandler(encrypted.getHandle()).exportSecProfile();
        assertEquals(SecType.STANDARD, read.getSecType());
        assertEquals(CryptMethod.AESV2, read.getCryptMethod());
        assertEquals(128, read.getKeylenInBits());
        // Printing stays allowed because AccessPermission starts with every permission granted;
        // only modify and extract were cleared.
        assertTrue(read.getPermissions().contains(SecPermission.PRINT_HQ));
        assertFalse(read.getPermissions().contains(SecPermission.GENERAL_MODIFY));
        assertFalse(read.getPermissions().contains(SecPermission.EXTRACT));
        assertTrue(read.ownerPasswordExists());
        assertFalse(read.userPasswordExists());

        PDFDocument plain = open("plain.pdf", null);
        assertFalse(new PDFStandardSecurityHandler(plain.getHandle()).isEncrypted());
        PDFSecurityProfile profile = new PDFSecurityProfile();
        profile.setSecType(SecType.STANDARD);
        // AESV3 goes with a 256-bit key.
        profile.setCryptMethod(CryptMethod.AESV3);
        profile.setKeylenInBits(256);
        profile.setUserPasswordExists(true);
        profile.setUserPassword("reader");
        profile.setOwnerPasswordExists(true);
        profile.setOwnerPassword("keeper");
        profile.setPermissions(EnumSet.of(SecPermission.PRINT_HQ));
        // Create applies the profile to the open document, so a handler made afterwards finds it
        // encrypted.
        PDFSecurityProfile exported = PDFSecurityHandler.Create(plain, profile).exportSecProfile();
        assertEquals(SecType.STANDARD, exported.getSecType());
        assertEquals(CryptMethod.AESV3, exported.getCryptMethod());
        assertEquals(256, exported.getKeylenInBits());
        assertEquals(EnumSet.of(SecPermission.PRINT_HQ), exported.getPermissions());
        assertTrue(exported.userPasswordExists());
        assertTrue(exported.ownerPasswordExists());
        assertTrue(new PDFStandardSecurityHandler(plain.getHandle()).isEncrypted());
    }
}
