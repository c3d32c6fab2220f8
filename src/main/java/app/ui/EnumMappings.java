/*
 * Static tables that map enum ordinals to case numbers starting at 1, filled once when the class
 * loads. Only the Toggle table is published, as $EnumSwitchMapping$0.
 */
package app.ui;

public abstract class EnumMappings {
    public static final /* synthetic */ int[] $EnumSwitchMapping$0;

    static {
        // Each table is sized by values().length, so each enum needs more constants than the
        // highest index written, or class loading fails with an out-of-range index.
        int[] choiceOrder = new int[LoginStep.values().length];
        choiceOrder[0] = 1;
        choiceOrder[1] = 2;
        choiceOrder[2] = 3;
        int[] levelOrder = new int[NoticeLevel.values().length];
        levelOrder[0] = 1;
        levelOrder[1] = 2;
        levelOrder[2] = 3;
        int[] kindOrder = new int[Kind.values().length];
        kindOrder[0] = 1;
        kindOrder[1] = 2;
        kindOrder[2] = 3;
        int[] orderOrder = new int[Order.values().length];
        orderOrder[0] = 1;
        orderOrder[1] = 2;
        orderOrder[2] = 3;
        int[] modeOrder = new int[Mode.values().length];
        modeOrder[0] = 1;
        modeOrder[1] = 2;
        modeOrder[2] = 3;
        int[] toggleOrder = new int[Toggle.values().length];
        toggleOrder[0] = 1;
        toggleOrder[1] = 2;
        $EnumSwitchMapping$0 = toggleOrder;
        // Stage is not in ordinal order: ordinals 0, 2, 3 and 1 map to cases 1 to 4, and any
        // further ordinal stays 0.
        int[] stageOrder = new int[Stage.values().length];
        stageOrder[0] = 1;
        stageOrder[2] = 2;
        stageOrder[3] = 3;
        stageOrder[1] = 4;
        int[] variantOrder = new int[Variant.values().length];
        variantOrder[0] = 1;
        variantOrder[2] = 2;
        variantOrder[1] = 3;
    }
}
