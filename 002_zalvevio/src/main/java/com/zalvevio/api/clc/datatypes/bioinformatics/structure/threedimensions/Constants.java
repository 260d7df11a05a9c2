package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import java.util.HashMap;

public class Constants
{
  private static HashMap atomRadii = new HashMap();
  private static HashMap covalentDistance = new HashMap();

  public static float getAtomRadii(String vdW)
  {
    if (atomRadii.containsKey(vdW))
    {
      return (float) ((Float) atomRadii.get(vdW)).floatValue();
    }
    else
    {
      return (float) 1.000;
    }
  }

  private static HashMap<String, Float> residueHydrophobicity = new HashMap<String, Float>();

  public static float getResidueHydrophobicity(String residueName)
  {
    if (residueHydrophobicity.containsKey(residueName))
    {
      return (float) ((Float) residueHydrophobicity.get(residueName)).floatValue();
    }
    else
    {
      return -1;
    }
  }

  public static float getCovalentDistance(String element)
  {
    if (covalentDistance.containsKey(element))
    {
      return (float) ((Float) covalentDistance.get(element)).floatValue();
    }
    else
    {
      return (float) 0;
    }
  }

  public static boolean hasBondDistance(Atom atom1, Atom atom2)
  {
    final double distance = calcDistance(atom1, atom2);

    if ((distance <= ((getCovalentDistance(atom1.getSymbol()) + getCovalentDistance(atom2.getSymbol())) * (1.10))))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public static double calcDistance(Atom a, Atom b)
  {
    final double x = b.getX() - a.getX();
    final double y = b.getY() - a.getY();
    final double z = b.getZ() - a.getZ();

    return Math.sqrt(x * x + y * y + z * z);
  }

  // Restores a scrambled map key by XOR-ing each char with a repeating five-value key
  private static String decode(String scrambled)
  {
    char[] chars = scrambled.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 103;
          break;
        case 1:
          key = 28;
          break;
        case 2:
          key = 113;
          break;
        case 3:
          key = 9;
          break;
        default:
          key = 106;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  static {
    covalentDistance.put("H", new Float(0.32));
    covalentDistance.put(decode("/y"), new Float(0.93));
    covalentDistance.put(decode("+u"), new Float(1.23));
    covalentDistance.put(decode("%y"), new Float(0.9));
    covalentDistance.put("B", new Float(0.82));
    covalentDistance.put("C", new Float(0.77));
    covalentDistance.put("N", new Float(0.75));
    covalentDistance.put("O", new Float(0.73));
    covalentDistance.put("F", new Float(0.72));
    covalentDistance.put(decode(")y"), new Float(0.71));
    covalentDistance.put(decode(")}"), new Float(1.54));
    covalentDistance.put(decode("*{"), new Float(1.36));
    covalentDistance.put(decode("&p"), new Float(1.18));
    covalentDistance.put(decode("4u"), new Float(1.11));
    covalentDistance.put("P", new Float(1.06));
    covalentDistance.put("S", new Float(1.02));
    covalentDistance.put(decode("$p"), new Float(0.99));
    covalentDistance.put(decode("&n"), new Float(0.98));
    covalentDistance.put("K", new Float(2.03));
    covalentDistance.put(decode("$}"), new Float(1.74));
    covalentDistance.put(decode("4\u007f"), new Float(1.44));
    covalentDistance.put(decode("3u"), new Float(1.32));
    covalentDistance.put("V", new Float(1.22));
    covalentDistance.put(decode("$n"), new Float(1.18));
    covalentDistance.put(decode("*r"), new Float(1.17));
    covalentDistance.put(decode("!y"), new Float(1.17));
    covalentDistance.put(decode("$s"), new Float(1.16));
    covalentDistance.put(decode(")u"), new Float(1.15));
    covalentDistance.put(decode("$i"), new Float(1.17));
    covalentDistance.put(decode("=r"), new Float(1.25));
    covalentDistance.put(decode(" }"), new Float(1.26));
    covalentDistance.put(decode(" y"), new Float(1.22));
    covalentDistance.put(decode("&o"), new Float(1.2));
    covalentDistance.put(decode("4y"), new Float(1.16));
    covalentDistance.put(decode("%n"), new Float(1.14));
    covalentDistance.put(decode(",n"), new Float(1.89));
    covalentDistance.put(decode("5~"), new Float(2.16));
    covalentDistance.put(decode("4n"), new Float(1.91));
    covalentDistance.put("Y", new Float(1.62));
    covalentDistance.put(decode("=n"), new Float(1.45));
    covalentDistance.put(decode(")~"), new Float(1.34));
    covalentDistance.put(decode("*s"), new Float(1.3));
    covalentDistance.put(decode("3\u007f"), new Float(1.27));
    covalentDistance.put(decode("5i"), new Float(1.25));
    covalentDistance.put(decode("5t"), new Float(1.25));
    covalentDistance.put(decode("7x"), new Float(1.28));
    covalentDistance.put(decode("&{"), new Float(1.34));
    covalentDistance.put(decode("$x"), new Float(1.41));
    covalentDistance.put(decode(".r"), new Float(1.44));
    covalentDistance.put(decode("4r"), new Float(1.41));
    covalentDistance.put(decode("4~"), new Float(1.4));
    covalentDistance.put(decode("3y"), new Float(1.36));
    covalentDistance.put("I", new Float(1.33));
    covalentDistance.put(decode("?y"), new Float(1.31));
    covalentDistance.put(decode("$o"), new Float(2.35));
    covalentDistance.put(decode("%}"), new Float(1.98));
    covalentDistance.put(decode("+}"), new Float(1.25));
    covalentDistance.put(decode("/z"), new Float(1.44));
    covalentDistance.put(decode("3}"), new Float(1.34));
    covalentDistance.put("W", new Float(1.3));
    covalentDistance.put(decode("5y"), new Float(1.28));
    covalentDistance.put(decode("(o"), new Float(1.26));
    covalentDistance.put(decode(".n"), new Float(1.27));
    covalentDistance.put(decode("7h"), new Float(1.3));
    covalentDistance.put(decode("&i"), new Float(1.34));
    covalentDistance.put(decode("/{"), new Float(1.49));
    covalentDistance.put(decode("3p"), new Float(1.48));
    covalentDistance.put(decode("7~"), new Float(1.47));
    covalentDistance.put(decode("%u"), new Float(1.46));
    covalentDistance.put(decode("7s"), new Float(1.53));
    covalentDistance.put(decode("&h"), new Float(1.47));
    covalentDistance.put(decode("5r"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("!n"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("5}"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("&\u007f"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("5z"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("#~"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("4{"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("%t"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("/o"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("*h"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("2i\u001f"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("2i\u0004"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("2i\u0013"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("$y"), new Float(1.65));
    covalentDistance.put(decode("7n"), new Float(1.65));
    covalentDistance.put(decode(")x"), new Float(1.64));
    covalentDistance.put(decode("7q"), new Float(1.63));
    covalentDistance.put(decode("4q"), new Float(1.62));
    covalentDistance.put(decode("\"i"), new Float(1.85));
    covalentDistance.put(decode(" x"), new Float(1.61));
    covalentDistance.put(decode("3~"), new Float(1.59));
    covalentDistance.put(decode("#e"), new Float(1.59));
    covalentDistance.put(decode("/s"), new Float(1.58));
    covalentDistance.put(decode("\"n"), new Float(1.57));
    covalentDistance.put(decode("3q"), new Float(1.56));
    covalentDistance.put(decode(">~"), new Float(1.7));
    covalentDistance.put(decode("+i"), new Float(1.56));
    covalentDistance.put(decode("3t"), new Float(1.65));
    covalentDistance.put(decode("7}"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put("U", new Float(1.42));
    covalentDistance.put(decode(")l"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("7i"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("&q"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("$q"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("%w"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("$z"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("\"o"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("!q"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("*x"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode(")s"), new Float(Float.NEGATIVE_INFINITY));
    covalentDistance.put(decode("+n"), new Float(Float.NEGATIVE_INFINITY));

    atomRadii.put("H", new Float(1.2));
    atomRadii.put(decode("/y"), new Float(1.4));
    atomRadii.put(decode("+u"), new Float(2.2));
    atomRadii.put(decode("%y"), new Float(1.9));
    atomRadii.put("B", new Float(1.8));
    atomRadii.put("C", new Float(1.7));
    atomRadii.put("N", new Float(1.6));
    atomRadii.put("O", new Float(1.55));
    atomRadii.put("F", new Float(1.5));
    atomRadii.put(decode(")y"), new Float(1.54));
    atomRadii.put(decode(")}"), new Float(2.4));
    atomRadii.put(decode("*{"), new Float(2.2));
    atomRadii.put(decode("&p"), new Float(2.1));
    atomRadii.put(decode("4u"), new Float(2.1));
    atomRadii.put("P", new Float(1.95));
    atomRadii.put("S", new Float(1.8));
    atomRadii.put(decode("$p"), new Float(1.8));
    atomRadii.put(decode("&n"), new Float(1.88));
    atomRadii.put("K", new Float(2.8));
    atomRadii.put(decode("$}"), new Float(2.4));
    atomRadii.put(decode("4\u007f"), new Float(2.3));
    atomRadii.put(decode("3u"), new Float(2.15));
    atomRadii.put("V", new Float(2.05));
    atomRadii.put(decode("$n"), new Float(2.05));
    atomRadii.put(decode("*r"), new Float(2.05));
    atomRadii.put(decode("!y"), new Float(2.05));
    atomRadii.put(decode("$s"), new Float(2.0));
    atomRadii.put(decode(")u"), new Float(2.0));
    atomRadii.put(decode("$i"), new Float(2.0));
    atomRadii.put(decode("=r"), new Float(2.1));
    atomRadii.put(decode(" }"), new Float(2.1));
    atomRadii.put(decode(" y"), new Float(2.1));
    atomRadii.put(decode("&o"), new Float(2.05));
    atomRadii.put(decode("4y"), new Float(1.9));
    atomRadii.put(decode("%n"), new Float(1.9));
    atomRadii.put(decode(",n"), new Float(2.02));
    atomRadii.put(decode("5~"), new Float(2.9));
    atomRadii.put(decode("4n"), new Float(2.55));
    atomRadii.put("Y", new Float(2.4));
    atomRadii.put(decode("=n"), new Float(2.3));
    atomRadii.put(decode(")~"), new Float(2.15));
    atomRadii.put(decode("*s"), new Float(2.1));
    atomRadii.put(decode("3\u007f"), new Float(2.05));
    atomRadii.put(decode("5i"), new Float(2.05));
    atomRadii.put(decode("5t"), new Float(2.0));
    atomRadii.put(decode("7x"), new Float(2.05));
    atomRadii.put(decode("&{"), new Float(2.1));
    atomRadii.put(decode("$x"), new Float(2.2));
    atomRadii.put(decode(".r"), new Float(2.2));
    atomRadii.put(decode("4r"), new Float(2.25));
    atomRadii.put(decode("4~"), new Float(2.2));
    atomRadii.put(decode("3y"), new Float(2.1));
    atomRadii.put("I", new Float(2.1));
    atomRadii.put(decode("?y"), new Float(2.16));
    atomRadii.put(decode("$o"), new Float(3.0));
    atomRadii.put(decode("%}"), new Float(2.7));
    atomRadii.put(decode("+}"), new Float(2.5));
    atomRadii.put(decode("$y"), new Float(2.48));
    atomRadii.put(decode("7n"), new Float(2.47));
    atomRadii.put(decode(")x"), new Float(2.45));
    atomRadii.put(decode("7q"), new Float(2.43));
    atomRadii.put(decode("4q"), new Float(2.42));
    atomRadii.put(decode("\"i"), new Float(2.4));
    atomRadii.put(decode(" x"), new Float(2.38));
    atomRadii.put(decode("3~"), new Float(2.37));
    atomRadii.put(decode("#e"), new Float(2.35));
    atomRadii.put(decode("/s"), new Float(2.33));
    atomRadii.put(decode("\"n"), new Float(2.32));
    atomRadii.put(decode("3q"), new Float(2.3));
    atomRadii.put(decode(">~"), new Float(2.28));
    atomRadii.put(decode("+i"), new Float(2.27));
    atomRadii.put(decode("/z"), new Float(2.25));
    atomRadii.put(decode("3}"), new Float(2.2));
    atomRadii.put("W", new Float(2.1));
    atomRadii.put(decode("5y"), new Float(2.05));
    atomRadii.put(decode("(o"), new Float(2.0));
    atomRadii.put(decode(".n"), new Float(2.0));
    atomRadii.put(decode("7h"), new Float(2.05));
    atomRadii.put(decode("&i"), new Float(2.1));
    atomRadii.put(decode("/{"), new Float(2.05));
    atomRadii.put(decode("3p"), new Float(2.2));
    atomRadii.put(decode("7~"), new Float(2.3));
    atomRadii.put(decode("%u"), new Float(2.3));
    atomRadii.put(decode("7s"), new Float(2.0));
    atomRadii.put(decode("&h"), new Float(2.0));
    atomRadii.put(decode("5r"), new Float(2.0));
    atomRadii.put(decode("!n"), new Float(2.0));
    atomRadii.put(decode("5}"), new Float(2.0));
    atomRadii.put(decode("&\u007f"), new Float(2.0));
    atomRadii.put(decode("3t"), new Float(2.4));
    atomRadii.put(decode("7}"), new Float(2.0));
    atomRadii.put("U", new Float(2.3));
    atomRadii.put(decode(")l"), new Float(2.0));
    atomRadii.put(decode("7i"), new Float(2.0));
    atomRadii.put(decode("&q"), new Float(2.0));
    atomRadii.put(decode("$q"), new Float(2.0));
    atomRadii.put(decode("%w"), new Float(2.0));
    atomRadii.put(decode("$z"), new Float(2.0));
    atomRadii.put(decode("\"o"), new Float(2.0));
    atomRadii.put(decode("!q"), new Float(2.0));
    atomRadii.put(decode("*x"), new Float(2.0));
    atomRadii.put(decode(")s"), new Float(2.0));
    atomRadii.put(decode("+n"), new Float(2.0));
    atomRadii.put(decode("5z"), new Float(2.0));
    atomRadii.put(decode("#~"), new Float(2.0));
    atomRadii.put(decode("4{"), new Float(2.0));
    atomRadii.put(decode("%t"), new Float(2.0));
    atomRadii.put(decode("/o"), new Float(2.0));
    atomRadii.put(decode("*h"), new Float(2.0));
    atomRadii.put(decode("2i\u001f"), new Float(2.0));
    atomRadii.put(decode("2i\u0004"), new Float(2.0));
    atomRadii.put(decode("2i\u0013"), new Float(2.0));

    residueHydrophobicity.put(decode("&p\u0010"), 0.616F);
    residueHydrophobicity.put(decode("&n\u0016"), 0.0F);
    residueHydrophobicity.put(decode("&o\u001f"), 0.236F);
    residueHydrophobicity.put(decode("&o\u0001"), 0.028F);
    residueHydrophobicity.put(decode("$e\u0002"), 0.68F);

    residueHydrophobicity.put(decode(" p\u001f"), 0.043F);
    residueHydrophobicity.put(decode(" p\u0004"), 0.251F);
    residueHydrophobicity.put(decode(" p\b"), 0.501F);
    residueHydrophobicity.put(decode("/u\u0002"), 0.165F);
    residueHydrophobicity.put(decode(".p\u0014"), 0.943F);

    residueHydrophobicity.put(decode("+y\u0004"), 0.943F);
    residueHydrophobicity.put(decode("+e\u0002"), 0.283F);
    residueHydrophobicity.put(decode("*y\u0005"), 0.738F);
    residueHydrophobicity.put(decode("7t\u0014"), 1.0F);
    residueHydrophobicity.put(decode("7n\u001e"), 0.711F);

    residueHydrophobicity.put(decode("4y\u0003"), 0.359F);
    residueHydrophobicity.put(decode("3t\u0003"), 0.45F);
    residueHydrophobicity.put(decode("3n\u0001"), 0.878F);
    residueHydrophobicity.put(decode("3e\u0003"), 0.88F);
    residueHydrophobicity.put(decode("1}\u001d"), 0.825F);
  }
}
