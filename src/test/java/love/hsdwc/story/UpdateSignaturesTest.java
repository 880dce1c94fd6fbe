/*
 * Tests UpdateSignatures.verify with Reader lambdas in place of real archives; each Reader takes a
 * pkcs7 flag and returns certificate bytes, with A and B as one-byte arrays.
 */
package love.hsdwc.story;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpdateSignaturesTest {
  private static final byte[] A = {1};
  private static final byte[] B = {2};

  private static String verify(UpdateSignatures.Reader current, UpdateSignatures.Reader archive) {
    try {
      UpdateSignatures.verify(current, archive);
      return "match";
    } catch (Exception error) {
      return error.getMessage();
    }
  }

  @Test
  public void matchesEachCertificateOnceInAnyOrder() {
    // Order does not matter, but a duplicate cannot stand in for B and a subset does not match.
    assertEquals("match", verify(pkcs7 -> new byte[][] {A, B}, pkcs7 -> new byte[][] {B, A}));
    assertEquals("安装包签名不匹配，已停止更新。", verify(pkcs7 -> new byte[][] {A, A}, pkcs7 -> new byte[][] {A, B}));
    assertEquals("安装包签名不匹配，已停止更新。", verify(pkcs7 -> new byte[][] {A}, pkcs7 -> new byte[][] {A, B}));
  }

  @Test
  public void retriesEachSideWithPkcs7() {
    // Fails on the plain read, so a match proves each side was retried with pkcs7 true.
    UpdateSignatures.Reader pkcs7Only = pkcs7 -> {
      if (!pkcs7) throw new Exception("no signing certificates");
      return new byte[][] {A};
    };
    assertEquals("match", verify(pkcs7Only, pkcs7Only));
    // A single empty certificate gets the unreadable-signature message, not the mismatch one.
    assertEquals("无法读取安装包的签名，请用浏览器下载新版后覆盖安装。", verify(pkcs7Only, pkcs7 -> new byte[][] {{}}));
  }
}
