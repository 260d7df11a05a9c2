package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import java.util.HashMap;

public class Constants {

    private static HashMap atomRadii = new HashMap();
    private static HashMap covalentDistance = new HashMap();
    private static HashMap<String, Float> residueHydrophobicity = new HashMap<>();

    public static float getAtomRadii(String s) {
        if (StructureNode.a == 0) {
            if (!atomRadii.containsKey(s)) {
                return 1.0F;
            }
        }
        return ((Float) atomRadii.get(s)).floatValue();
    }

    public static float getResidueHydrophobicity(String s) {
        if (StructureNode.a == 0) {
            if (!residueHydrophobicity.containsKey(s)) {
                return -1F;
            }
        }
        return residueHydrophobicity.get(s).floatValue();
    }

    public static float getCovalentDistance(String s) {
        if (StructureNode.a == 0) {
            if (!covalentDistance.containsKey(s)) {
                return 0.0F;
            }
        }
        return ((Float) covalentDistance.get(s)).floatValue();
    }

    public static boolean hasBondDistance(Atom atom, Atom atom1) {
        double d = calcDistance(atom, atom1);
        double d1 = (double) (getCovalentDistance(atom.getSymbol()) + getCovalentDistance(atom1.getSymbol())) * 1.1D;
        int i = d < d1 ? -1 : d == d1 ? 0 : 1;
        if (StructureNode.a == 0) {
            i = i <= 0 ? 1 : 0;
        }
        return (i & 1) != 0;
    }

    public static double calcDistance(Atom atom, Atom atom1) {
        double d = atom1.getX() - atom.getX();
        double d1 = atom1.getY() - atom.getY();
        double d2 = atom1.getZ() - atom.getZ();
        return Math.sqrt(d * d + d1 * d1 + d2 * d2);
    }

    public Constants() {
    }

    // Most map keys are stored encoded; every char is XOR-ed with a repeating five-value mask.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 77;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        covalentDistance.put("H", new Float(0.32));
        covalentDistance.put(decode("\u0005("), new Float(0.93));
        covalentDistance.put(decode("\u0001$"), new Float(1.23));
        covalentDistance.put(decode("\u000f("), new Float(0.9));
        covalentDistance.put("B", new Float(0.82));
        covalentDistance.put("C", new Float(0.77));
        covalentDistance.put("N", new Float(0.75));
        covalentDistance.put("O", new Float(0.73));
        covalentDistance.put("F", new Float(0.72));
        covalentDistance.put(decode("\u0003("), new Float(0.71));
        covalentDistance.put(decode("\u0003,"), new Float(1.54));
        covalentDistance.put(decode("\0*"), new Float(1.36));
        covalentDistance.put(decode("\f!"), new Float(1.18));
        covalentDistance.put(decode("\u001e$"), new Float(1.11));
        covalentDistance.put("P", new Float(1.06));
        covalentDistance.put("S", new Float(1.02));
        covalentDistance.put(decode("\u000e!"), new Float(0.99));
        covalentDistance.put(decode("\f?"), new Float(0.98));
        covalentDistance.put("K", new Float(2.03));
        covalentDistance.put(decode("\u000e,"), new Float(1.74));
        covalentDistance.put(decode("\u001e."), new Float(1.44));
        covalentDistance.put(decode("\u0019$"), new Float(1.32));
        covalentDistance.put("V", new Float(1.22));
        covalentDistance.put(decode("\u000e?"), new Float(1.18));
        covalentDistance.put(decode("\0#"), new Float(1.17));
        covalentDistance.put(decode("\u000b("), new Float(1.17));
        covalentDistance.put(decode("\u000e\""), new Float(1.16));
        covalentDistance.put(decode("\u0003$"), new Float(1.15));
        covalentDistance.put(decode("\u000e8"), new Float(1.17));
        covalentDistance.put(decode("\u0017#"), new Float(1.25));
        covalentDistance.put(decode("\n,"), new Float(1.26));
        covalentDistance.put(decode("\n("), new Float(1.22));
        covalentDistance.put(decode("\f>"), new Float(1.2));
        covalentDistance.put(decode("\u001e("), new Float(1.16));
        covalentDistance.put(decode("\u000f?"), new Float(1.14));
        covalentDistance.put(decode("\u0006?"), new Float(1.89));
        covalentDistance.put(decode("\u001f/"), new Float(2.16));
        covalentDistance.put(decode("\u001e?"), new Float(1.91));
        covalentDistance.put("Y", new Float(1.62));
        covalentDistance.put(decode("\u0017?"), new Float(1.45));
        covalentDistance.put(decode("\u0003/"), new Float(1.34));
        covalentDistance.put(decode("\0\""), new Float(1.3));
        covalentDistance.put(decode("\u0019."), new Float(1.27));
        covalentDistance.put(decode("\u001f8"), new Float(1.25));
        covalentDistance.put(decode("\u001f%"), new Float(1.25));
        covalentDistance.put(decode("\u001d)"), new Float(1.28));
        covalentDistance.put(decode("\f*"), new Float(1.34));
        covalentDistance.put(decode("\u000e)"), new Float(1.41));
        covalentDistance.put(decode("\u0004#"), new Float(1.44));
        covalentDistance.put(decode("\u001e#"), new Float(1.41));
        covalentDistance.put(decode("\u001e/"), new Float(1.4));
        covalentDistance.put(decode("\u0019("), new Float(1.36));
        covalentDistance.put("I", new Float(1.33));
        covalentDistance.put(decode("\u0015("), new Float(1.31));
        covalentDistance.put(decode("\u000e>"), new Float(2.35));
        covalentDistance.put(decode("\u000f,"), new Float(1.98));
        covalentDistance.put(decode("\u0001,"), new Float(1.25));
        covalentDistance.put(decode("\u0005+"), new Float(1.44));
        covalentDistance.put(decode("\u0019,"), new Float(1.34));
        covalentDistance.put("W", new Float(1.3));
        covalentDistance.put(decode("\u001f("), new Float(1.28));
        covalentDistance.put(decode("\u0002>"), new Float(1.26));
        covalentDistance.put(decode("\u0004?"), new Float(1.27));
        covalentDistance.put(decode("\u001d9"), new Float(1.3));
        covalentDistance.put(decode("\f8"), new Float(1.34));
        covalentDistance.put(decode("\u0005*"), new Float(1.49));
        covalentDistance.put(decode("\u0019!"), new Float(1.48));
        covalentDistance.put(decode("\u001d/"), new Float(1.47));
        covalentDistance.put(decode("\u000f$"), new Float(1.46));
        covalentDistance.put(decode("\u001d\""), new Float(1.53));
        covalentDistance.put(decode("\f9"), new Float(1.47));
        covalentDistance.put(decode("\u001f#"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u000b?"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u001f,"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\f."), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u001f+"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\t/"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u001e*"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u000f%"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u0005>"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\09"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u00188\u0002"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u00188\u0019"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u00188\u000e"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u000e("), new Float(1.65));
        covalentDistance.put(decode("\u001d?"), new Float(1.65));
        covalentDistance.put(decode("\u0003)"), new Float(1.64));
        covalentDistance.put(decode("\u001d "), new Float(1.63));
        covalentDistance.put(decode("\u001e "), new Float(1.62));
        covalentDistance.put(decode("\b8"), new Float(1.85));
        covalentDistance.put(decode("\n)"), new Float(1.61));
        covalentDistance.put(decode("\u0019/"), new Float(1.59));
        covalentDistance.put(decode("\t4"), new Float(1.59));
        covalentDistance.put(decode("\u0005\""), new Float(1.58));
        covalentDistance.put(decode("\b?"), new Float(1.57));
        covalentDistance.put(decode("\u0019 "), new Float(1.56));
        covalentDistance.put(decode("\u0014/"), new Float(1.7));
        covalentDistance.put(decode("\u00018"), new Float(1.56));
        covalentDistance.put(decode("\u0019%"), new Float(1.65));
        covalentDistance.put(decode("\u001d,"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put("U", new Float(1.42));
        covalentDistance.put(decode("\u0003="), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u001d8"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\f "), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u000e "), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u000f&"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u000e+"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\b>"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u000b "), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\0)"), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u0003\""), new Float(Float.NEGATIVE_INFINITY));
        covalentDistance.put(decode("\u0001?"), new Float(Float.NEGATIVE_INFINITY));

        atomRadii.put("H", new Float(1.2));
        atomRadii.put(decode("\u0005("), new Float(1.4));
        atomRadii.put(decode("\u0001$"), new Float(2.2));
        atomRadii.put(decode("\u000f("), new Float(1.9));
        atomRadii.put("B", new Float(1.8));
        atomRadii.put("C", new Float(1.7));
        atomRadii.put("N", new Float(1.6));
        atomRadii.put("O", new Float(1.55));
        atomRadii.put("F", new Float(1.5));
        atomRadii.put(decode("\u0003("), new Float(1.54));
        atomRadii.put(decode("\u0003,"), new Float(2.4));
        atomRadii.put(decode("\0*"), new Float(2.2));
        atomRadii.put(decode("\f!"), new Float(2.1));
        atomRadii.put(decode("\u001e$"), new Float(2.1));
        atomRadii.put("P", new Float(1.95));
        atomRadii.put("S", new Float(1.8));
        atomRadii.put(decode("\u000e!"), new Float(1.8));
        atomRadii.put(decode("\f?"), new Float(1.88));
        atomRadii.put("K", new Float(2.8));
        atomRadii.put(decode("\u000e,"), new Float(2.4));
        atomRadii.put(decode("\u001e."), new Float(2.3));
        atomRadii.put(decode("\u0019$"), new Float(2.15));
        atomRadii.put("V", new Float(2.05));
        atomRadii.put(decode("\u000e?"), new Float(2.05));
        atomRadii.put(decode("\0#"), new Float(2.05));
        atomRadii.put(decode("\u000b("), new Float(2.05));
        atomRadii.put(decode("\u000e\""), new Float(2.0F));
        atomRadii.put(decode("\u0003$"), new Float(2.0F));
        atomRadii.put(decode("\u000e8"), new Float(2.0F));
        atomRadii.put(decode("\u0017#"), new Float(2.1));
        atomRadii.put(decode("\n,"), new Float(2.1));
        atomRadii.put(decode("\n("), new Float(2.1));
        atomRadii.put(decode("\f>"), new Float(2.05));
        atomRadii.put(decode("\u001e("), new Float(1.9));
        atomRadii.put(decode("\u000f?"), new Float(1.9));
        atomRadii.put(decode("\u0006?"), new Float(2.02));
        atomRadii.put(decode("\u001f/"), new Float(2.9));
        atomRadii.put(decode("\u001e?"), new Float(2.55));
        atomRadii.put("Y", new Float(2.4));
        atomRadii.put(decode("\u0017?"), new Float(2.3));
        atomRadii.put(decode("\u0003/"), new Float(2.15));
        atomRadii.put(decode("\0\""), new Float(2.1));
        atomRadii.put(decode("\u0019."), new Float(2.05));
        atomRadii.put(decode("\u001f8"), new Float(2.05));
        atomRadii.put(decode("\u001f%"), new Float(2.0F));
        atomRadii.put(decode("\u001d)"), new Float(2.05));
        atomRadii.put(decode("\f*"), new Float(2.1));
        atomRadii.put(decode("\u000e)"), new Float(2.2));
        atomRadii.put(decode("\u0004#"), new Float(2.2));
        atomRadii.put(decode("\u001e#"), new Float(2.25));
        atomRadii.put(decode("\u001e/"), new Float(2.2));
        atomRadii.put(decode("\u0019("), new Float(2.1));
        atomRadii.put("I", new Float(2.1));
        atomRadii.put(decode("\u0015("), new Float(2.16));
        atomRadii.put(decode("\u000e>"), new Float(3.0F));
        atomRadii.put(decode("\u000f,"), new Float(2.7));
        atomRadii.put(decode("\u0001,"), new Float(2.5));
        atomRadii.put(decode("\u000e("), new Float(2.48));
        atomRadii.put(decode("\u001d?"), new Float(2.47));
        atomRadii.put(decode("\u0003)"), new Float(2.45));
        atomRadii.put(decode("\u001d "), new Float(2.43));
        atomRadii.put(decode("\u001e "), new Float(2.42));
        atomRadii.put(decode("\b8"), new Float(2.4));
        atomRadii.put(decode("\n)"), new Float(2.38));
        atomRadii.put(decode("\u0019/"), new Float(2.37));
        atomRadii.put(decode("\t4"), new Float(2.35));
        atomRadii.put(decode("\u0005\""), new Float(2.33));
        atomRadii.put(decode("\b?"), new Float(2.32));
        atomRadii.put(decode("\u0019 "), new Float(2.3));
        atomRadii.put(decode("\u0014/"), new Float(2.28));
        atomRadii.put(decode("\u00018"), new Float(2.27));
        atomRadii.put(decode("\u0005+"), new Float(2.25));
        atomRadii.put(decode("\u0019,"), new Float(2.2));
        atomRadii.put("W", new Float(2.1));
        atomRadii.put(decode("\u001f("), new Float(2.05));
        atomRadii.put(decode("\u0002>"), new Float(2.0F));
        atomRadii.put(decode("\u0004?"), new Float(2.0F));
        atomRadii.put(decode("\u001d9"), new Float(2.05));
        atomRadii.put(decode("\f8"), new Float(2.1));
        atomRadii.put(decode("\u0005*"), new Float(2.05));
        atomRadii.put(decode("\u0019!"), new Float(2.2));
        atomRadii.put(decode("\u001d/"), new Float(2.3));
        atomRadii.put(decode("\u000f$"), new Float(2.3));
        atomRadii.put(decode("\u001d\""), new Float(2.0F));
        atomRadii.put(decode("\f9"), new Float(2.0F));
        atomRadii.put(decode("\u001f#"), new Float(2.0F));
        atomRadii.put(decode("\u000b?"), new Float(2.0F));
        atomRadii.put(decode("\u001f,"), new Float(2.0F));
        atomRadii.put(decode("\f."), new Float(2.0F));
        atomRadii.put(decode("\u0019%"), new Float(2.4));
        atomRadii.put(decode("\u001d,"), new Float(2.0F));
        atomRadii.put("U", new Float(2.3));
        atomRadii.put(decode("\u0003="), new Float(2.0F));
        atomRadii.put(decode("\u001d8"), new Float(2.0F));
        atomRadii.put(decode("\f "), new Float(2.0F));
        atomRadii.put(decode("\u000e "), new Float(2.0F));
        atomRadii.put(decode("\u000f&"), new Float(2.0F));
        atomRadii.put(decode("\u000e+"), new Float(2.0F));
        atomRadii.put(decode("\b>"), new Float(2.0F));
        atomRadii.put(decode("\u000b "), new Float(2.0F));
        atomRadii.put(decode("\0)"), new Float(2.0F));
        atomRadii.put(decode("\u0003\""), new Float(2.0F));
        atomRadii.put(decode("\u0001?"), new Float(2.0F));
        atomRadii.put(decode("\u001f+"), new Float(2.0F));
        atomRadii.put(decode("\t/"), new Float(2.0F));
        atomRadii.put(decode("\u001e*"), new Float(2.0F));
        atomRadii.put(decode("\u000f%"), new Float(2.0F));
        atomRadii.put(decode("\u0005>"), new Float(2.0F));
        atomRadii.put(decode("\09"), new Float(2.0F));
        atomRadii.put(decode("\u00188\u0002"), new Float(2.0F));
        atomRadii.put(decode("\u00188\u0019"), new Float(2.0F));
        atomRadii.put(decode("\u00188\u000e"), new Float(2.0F));

        residueHydrophobicity.put(decode("\f!\r"), 0.616F);
        residueHydrophobicity.put(decode("\f?\u000b"), 0.0F);
        residueHydrophobicity.put(decode("\f>\u0002"), 0.236F);
        residueHydrophobicity.put(decode("\f>\u001c"), 0.028F);
        residueHydrophobicity.put(decode("\u000e4\u001f"), 0.68F);
        residueHydrophobicity.put(decode("\n!\u0002"), 0.043F);
        residueHydrophobicity.put(decode("\n!\u0019"), 0.251F);
        residueHydrophobicity.put(decode("\n!\u0015"), 0.501F);
        residueHydrophobicity.put(decode("\u0005$\u001f"), 0.165F);
        residueHydrophobicity.put(decode("\u0004!\t"), 0.943F);
        residueHydrophobicity.put(decode("\u0001(\u0019"), 0.943F);
        residueHydrophobicity.put(decode("\u00014\u001f"), 0.283F);
        residueHydrophobicity.put(decode("\0(\u0018"), 0.738F);
        residueHydrophobicity.put(decode("\u001d%\t"), 1.0F);
        residueHydrophobicity.put(decode("\u001d?\u0003"), 0.711F);
        residueHydrophobicity.put(decode("\u001e(\u001e"), 0.359F);
        residueHydrophobicity.put(decode("\u0019%\u001e"), 0.45F);
        residueHydrophobicity.put(decode("\u0019?\u001c"), 0.878F);
        residueHydrophobicity.put(decode("\u00194\u001e"), 0.88F);
        residueHydrophobicity.put(decode("\u001b,\0"), 0.825F);
    }
}
