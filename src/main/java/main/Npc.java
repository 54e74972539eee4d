package main;

// A person of the level. A task giver (dialog kind 1-3) offers, follows up or takes back its task by the task's state.
final class Npc extends Sprite {

    void talk() {
        int group = field(B);
        int kind = field(C);
        if (kind >= 1 && kind <= 3) {
            int state = SaveSlots.taskState(group);
            kind = state == 0 ? 1 : state == 2 ? 2 : 3;
        }
        GameCanvas.panelView.startDialog(group, kind);
    }
}
