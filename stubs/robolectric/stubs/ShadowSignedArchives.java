/*
 * Stand-in for the device's package parser, which Robolectric lacks for signatures: when a caller
 * asks an archive's signatures, it returns Robolectric's parse of the archive with the signing
 * certificates that the JDK verifies in the file itself (a jarsigner signature). An archive whose
 * files are not all signed by the same signers does not parse, as on a device.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedArchives extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, 0);
    int signatureFlags = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
    if (info == null || (flags & signatureFlags) == 0) return info;
    CodeSigner[] signers = null;
    try (JarFile archive = new JarFile(archiveFilePath, true)) {
      for (JarEntry entry : Collections.list(archive.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // A jar entry's signers are known only once it is read to the end.
        try (InputStream input = archive.getInputStream(entry)) {
          input.readAllBytes();
        }
        CodeSigner[] entrySigners = entry.getCodeSigners();
        if (entrySigners == null || (signers != null && !Arrays.equals(signers, entrySigners))) return null;
        signers = entrySigners;
      }
      info.signatures = new Signature[signers.length];
      for (int i = 0; i < signers.length; i += 1) {
        info.signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
      }
      return info;
    } catch (IOException | SecurityException | CertificateEncodingException error) {
      return null;
    }
  }
}
