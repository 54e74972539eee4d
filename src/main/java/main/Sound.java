package main;

// Travel: takes the hero to a map, arriving at its trigger entry, through the level loading screen
final class Sound {

    static void start(int map, int entry) {
        GameData.gate = map;
        GameVars.levelId = map % 1000;
        GameVars.triggerId = entry;
        GameVars.gameState = 2;
    }
}
