/*
 * Recovers a string from Base64 input by XOR. The decoded bytes are first XORed with the
 * challenge's bytes, if a challenge is given, then with a key stream formed by XORing the embedded
 * byte constant with keyBytes.
 */
package com.taltevel.android.core;

import android.util.Base64;

public final class XorDecoder
{
  private static final byte[] encodedText = "IHFlt1ukdr4yMceFM/PAMJ2KM47hQWqw1ZLuJsT1VDND5TGvggQD+CwEr+5didnTPRgpgvKb2CElp8CvZmmFCcp0JDZJaH0dJ6BS0Mejj67wm9FaK0W7MNru737zCWucqcqBUJ78hNVbIgvkG/Wmv1AUsUXiTDtQ5jQYCpIgX".getBytes();
  // placeholder key bytes
  private static final byte[] keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * XOR input with key, repeating the key as often as needed.
   */
  private static byte[] xor(final byte[] input, final byte[] key)
  {
    // Output has the input's length, and the key index wraps: with an 8-byte key, input index 10
    // uses key[2].
    final byte[] output = new byte[input.length];

    for (int i = 0, keyLength = key.length, inputLength = input.length; i < inputLength; i++)
    {
      output[i] = (byte) (input[i] ^ key[i % keyLength]);
    }

    return output;
  }

  public String decrypt(String challenge, String string)
  {
    // Null or empty input is returned unchanged, without Base64 decoding.
    if (string == null || string.length() == 0)
      return string;

    byte[] decoded = Base64.decode(string, Base64.NO_WRAP);
    if (challenge != null && challenge.length() > 0)
    {
      decoded = xor(decoded, challenge.getBytes());
    }
    // The key stream is recomputed on every call, and the result is built with the platform
    // default charset.
    return new String(xor(decoded, xor(encodedText, keyBytes)));
  }

}
