/*
 * Runs the exit question, the help and about text, the mall entry and the purchase flow. A
 * purchase moves through fixed steps: open records the item and the state to go back to and
 * switches to state 86. On confirm, drawPurchase sets pending and sends the billing request.
 * update then polls until billing answers, stores the result, grants the goods if paid, and
 * switches to state 87. drawPurchaseResult shows the outcome and returns to the saved state. While
 * pending is set, canInterrupt reports false.
 */
package main;

import operator.Billing;
import operator.MoreGames;
import unnamed.Canvas2D;
import unnamed.Font;
import unnamed.TextDraw;

// The exit question, help and about, "more games", the mall (game state 20) and the purchase screens (86, 87)
final class MenuManager {
    /**
     * Set by showExit and cleared by either soft key in draw; isShowing reports it.
     */
    private boolean exitShowing;
    private int item;
    /**
     * The state open came from, restored on cancel in state 86 or on a key in state 87.
     */
    private int returnState;
    /**
     * True from Billing.request until billing answers; while set, the purchase screen hides its
     * soft keys and reads no keys.
     */
    private boolean pending;
    /**
     * Result of the last answered purchase; picks text 71 or 72 on the result screen.
     */
    private boolean paid;

    // Waits for the billing service's answer to a purchase
    void update() {
        if (!pending || !Billing.answered(item)) return;
        pending = false;
        paid = Billing.paid(item);
        // Goods are granted only on a paid answer, before the result screen appears.
        if (paid) grant(item);
        GameVars.gameState = 87;
    }

    boolean isShowing() {
        return exitShowing;
    }

    void draw() {
        Canvas2D.clear(GameVars.graphics, 0);
        // Shift binds looser than minus, so this is (208 - Font.height) / 2, which centres one
        // line vertically; with a 16 px font it gives y 96.
        TextDraw.drawOutlined(GameVars.graphics, TextTable.text[67] + TextTable.symbols[6], -1, 208 - Font.height >> 1, 16777215, 0, 20);
        TextDraw.drawSoftKeys(GameVars.graphics, "\u662f", "\u5426");
        // 32768 confirms and goes to state 0; 65536 only closes the question.
        if (GameCanvas.wasPressed(32768)) {
            exitShowing = false;
            GameVars.gameState = 0;
        } else if (GameCanvas.wasPressed(65536)) {
            exitShowing = false;
        }
    }

    boolean canInterrupt() {
        return !pending;
    }

    void showHelp() {
        show(TextTable.helpPages());
    }

    void showAbout() {
        show(TextTable.aboutPages());
    }

    // The scrolling text of game state 16, which returns to where it was opened
    private void show(String text) {
        GameCanvas.panelView.textLines = TextDraw.wrap(text, 168);
        // State 16 later returns to nextState, so the current state is saved before switching.
        GameVars.nextState = GameVars.gameState;
        GameVars.gameState = 16;
    }

    void showExit() {
        exitShowing = true;
    }

    static void showMoreGames(int id) {
        MoreGames.open(id);
    }

    // 2 opens the mall; the others are items for sale
    void open(int id) {
        // The mall leaves item and returnState untouched.
        if (id == 2) {
            GameCanvas.panelView.resetScroll();
            GameVars.gameState = 20;
            return;
        }
        item = id;
        returnState = GameVars.gameState;
        GameVars.gameState = 86;
    }

    void drawPurchase() {
        // offer[0] is the title and offer[1] the body, taken from the "sale n" section.
        String[] offer = TextTable.section("sale " + item);
        Canvas2D.clear(GameVars.graphics, 866139);
        TextDraw.drawOutlined(GameVars.graphics, offer[0], -1, 30, 16776967, 0, 20);
        GameCanvas.panelView.drawMessageBox(offer[1], 8, 60, 160, 120, 16777215);
        TextDraw.drawSoftKeys(GameVars.graphics, pending ? null : TextTable.text[68], pending ? null : TextTable.text[69]);
        // Returning here keeps keys unread while waiting, so a second request cannot be sent.
        if (pending) return;
        if (GameCanvas.wasPressed(32768)) {
            pending = true;
            Billing.request(item);
        } else if (GameCanvas.wasPressed(65536)) {
            GameVars.gameState = returnState;
        }
    }

    void drawPurchaseResult() {
        Canvas2D.clear(GameVars.graphics, 866139);
        TextDraw.drawOutlined(GameVars.graphics, TextTable.text[paid ? 71 : 72], -1, 208 - Font.height >> 1, 16777215, 0, 20);
        TextDraw.drawSoftKeys(GameVars.graphics, null, TextTable.text[69]);
        if (GameCanvas.wasPressed(-1)) GameVars.gameState = returnState;
    }

    /**
     * id 1 adds 5000 gold, 3 opens every meridian of character 0, 4 fills experience to the cap
     * (exp 300 of 1000 adds 700), 5 stores ten of each potion, 6 applies both potion effects, 7
     * stores one rank item; any other id grants nothing.
     */
    private static void grant(int id) {
        switch (id) {
            case 1:
                GameData.addGold(5000);
                break;
            case 3:
                for (int i = 0; i < GameData.meridianCount(0); i++) GameData.openMeridian(0, i);
                break;
            case 4:
                GameData.addExp(0, GameData.expMax(0) - GameData.exp(0));
                break;
            case 5:
                GameData.storeItem(GameData.RED_POTION, 10);
                GameData.storeItem(GameData.BLUE_POTION, 10);
                break;
            case 6:
                GameData.applyEffect(GameData.RED_POTION);
                GameData.applyEffect(GameData.BLUE_POTION);
                break;
            case 7:
                GameData.storeItem(GameData.rankItem, 1);
                break;
        }
    }
}
