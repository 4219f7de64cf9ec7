/**
 * Background worker that prepares whatever GameCanvas.subState names, then publishes it by copying
 * subState into GameCanvas.state. On entry state becomes -10, and level loads switch it to 13
 * while loadProgress climbs to 100. Substates 0 and 1 swap the loaded image set, 3 lays out text,
 * 4 and 18 load /map1.j10, and 19 loads /map.j10 for battle. Cases 4, 18 and 19 restore units and
 * score from the save record when one exists and continueGame is set.
 */
public final class LoaderThread extends Thread {
    public GameCanvas game;

    public LoaderThread(GameCanvas game) {
        this.game = game;
    }

    /**
     * Clears every image slot, then fills each slot listed in stateImageSlots[state] with
     * loadImage(imageNames[slot]); any state above 1 leaves all slots null.
     */
    private static void applyState(int state) {
        for (int k = 0; k < GameCanvas.imageNames.length; k++) {
            GameCanvas.images[k] = null;
        }
        if (state > 1) {
            return;
        }
        for (int k = 0; k < GameCanvas.stateImageSlots[state].length; k++) {
            GameCanvas.
                    images[GameCanvas.stateImageSlots[state][k]]
                    = GameCanvas.
                    loadImage(GameCanvas.
                              imageNames[GameCanvas.stateImageSlots[state][k]]);
        }
    }

    public final void run() {
        GameCanvas.state = -10;
        switch (GameCanvas.subState) {
            case 0:
                applyState(GameCanvas.subState);
                GameCanvas.pressKeyImage = GameCanvas.loadImage("gts");
                break;
            case 1:
                applyState(GameCanvas.subState);
                break;
            case 3:
                game.showLayoutText(3, 108, 108 - GameCanvas.lineHeight, 1);
                break;
            case 4:
            case 18:
                GameCanvas.images[4] = null;
                game.menuScreen = null;
                GameCanvas.state = 13;
                GameCanvas.loadProgress = 0;
                game.setOwner(game);
                GameCanvas.loadProgress = 20;
                game.loadAssets();
                GameCanvas.loadProgress = 45;
                GameCanvas.loadProgress = 50;
                // The two map indices come from the chapter: chapter 3 gives {4, 5}.
                game.loadMap("/map1.j10", new int[] {GameCanvas.chapter * 2 - 2, GameCanvas.chapter * 2 - 1});
                game.levelStarted = false;
                game.refreshAllTiles();
                GameCanvas.loadProgress = 80;
                // slot is set to 1 before hasSaveRecord is checked. A restore writes record[1..3]
                // into field 24 of units 0 to 2, reloads each, and sets score from record[4].
                GameCanvas.slot = 1;
                if (GameCanvas.hasSaveRecord() && game.continueGame) {
                    int[] record = GameCanvas.loadRecord();
                    GameCanvas.units[0][24] = record[1];
                    game.loadUnits(GameCanvas.units[0]);
                    GameCanvas.units[1][24] = record[2];
                    game.loadUnits(GameCanvas.units[1]);
                    GameCanvas.units[2][24] = record[3];
                    game.loadUnits(GameCanvas.units[2]);
                    GameCanvas.score = record[4];
                }
                GameCanvas.loadProgress = 100;
                // continueGame is set back to true whether or not a record was restored.
                game.continueGame = true;
                // Substate 18 is folded into 4 so the final step publishes state 4.
                if (GameCanvas.subState == 18) {
                    GameCanvas.subState = 4;
                }
                break;
            case 19:
                GameCanvas.state = 13;
                game.initBattle(game);
                game.loadMap("/map.j10", new int[] {GameCanvas.chapter * 2 - 2, GameCanvas.chapter * 2 - 1});
                game.levelStarted = true;
                game.refreshAllTiles();
                GameCanvas.slot = 1;
                if (GameCanvas.hasSaveRecord() && game.continueGame) {
                    int[] record = GameCanvas.loadRecord();
                    GameCanvas.units[0][24] = record[1];
                    game.loadUnits(GameCanvas.units[0]);
                    GameCanvas.units[1][24] = record[2];
                    game.loadUnits(GameCanvas.units[1]);
                    GameCanvas.units[2][24] = record[3];
                    game.loadUnits(GameCanvas.units[2]);
                    GameCanvas.score = record[4];
                }
                game.continueGame = true;
                GameCanvas.subState = 15;
                game.showWordText(51, 128 - GameCanvas.cjkWidth, 128);
                game.cursorPos[0] = GameCanvas.units[0][4];
                game.cursorPos[1] = GameCanvas.units[0][5];
        }
        // Any other substate does no work here and is published unchanged.
        GameCanvas.state = GameCanvas.subState;
    }
}
