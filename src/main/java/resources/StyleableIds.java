/*
 * Groups int arrays of attribute ids with index constants that address positions in them; the
 * static initializer fills every array once, when the class loads.
 */
package resources;

public abstract class StyleableIds {
   public static final int[] attrsBase;
   public static final int[] attrsPadding;
   public static final int[] attrsTheme;
   public static final int[] attrsMargin;
   public static final int[] attrsSize;
   public static final int[] attrsLayout;
   public static final int[] attrsScroll;
   public static final int[] attrsDrawable;
   public static final int[] attrsColor;
   public static final int[] attrsVisibility;
   /**
    * indexA to indexF cover positions 0 to 5, which fit the six-entry arrays attrsBase, attrsSize
    * and attrsColor.
    */
   public static final int indexA = 0;
   public static final int indexB = 1;
   public static final int indexC = 2;
   public static final int indexD = 3;
   public static final int indexE = 4;
   public static final int indexF = 5;

   /**
    * indexG and indexH cover positions 0 and 1, which fit two-entry arrays such as attrsPadding
    * and attrsDrawable.
    */
   public static final int indexG = 0;
   public static final int indexH = 1;
   /**
    * indexI to indexL cover positions 0 to 3, the length of attrsTheme.
    */
   public static final int indexI = 0;
   public static final int indexJ = 1;
   public static final int indexK = 2;
   public static final int indexL = 3;

   static {
      // attrsBase and attrsColor hold the same six values but are separate array objects.
      attrsBase = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
      attrsPadding = new int[]{16842960, 16843161};
      attrsTheme = new int[]{16843161, 16843849, 16843850, 16843851};
      attrsMargin = new int[]{16843173, 16843551, 2130903079};
      attrsSize = new int[]{2130903168, 2130903169, 2130903170, 2130903171, 2130903172, 2130903173};
      attrsLayout = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903166, 2130903174, 2130903175, 2130903176, 2130903311};
      attrsScroll = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
      attrsDrawable = new int[]{16843173, 16844052};
      attrsColor = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
      attrsVisibility = new int[]{16843161};
   }

}
