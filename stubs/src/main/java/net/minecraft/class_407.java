// Stand-in for Minecraft's ConfirmLinkScreen (intermediary class_407): asks before opening a link.
// There is no browser here: "Open" prints the link; either answer returns to the parent.
package net.minecraft;

import java.net.URI;

public class class_407 extends class_437 {
    private final class_437 parent;
    private final URI link;

    private class_407(class_437 parent, URI link) {
        super(class_2561.method_43470("Open this link?"));
        this.parent = parent;
        this.link = link;
    }

    /** open(parent, uri). */
    public static void method_61033(class_437 parent, URI link) {
        class_310.method_1551().method_1507(new class_407(parent, link));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2;
        int y = field_22790 / 2;
        // Only Open and Cancel are offered; the game's link screen also has a button that copies
        // the link to the clipboard.
        method_37063(class_4185.method_46430(class_2561.method_43470("Open"), button -> {
            field_22787.output("[browser] " + link);
            field_22787.method_1507(parent);
        }).method_46434(x - 104, y + 10, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                .method_46434(x + 4, y + 10, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 30, 0xFFFFFFFF);
        context.method_25300(field_22793, field_22793.method_27523(link.toString(), field_22789 - 20), field_22789 / 2,
                field_22790 / 2 - 14, 0xFFA0A0FF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
