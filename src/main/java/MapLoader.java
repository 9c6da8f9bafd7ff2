public final class MapLoader implements Runnable {
	public Scene scene;
	public GraphicsUtil mapLoader;
	/** Have we finished loading yet? */
	public static boolean loaded = false;
	/** Loaded level */
	public int level;

	/**
	 * Construct the loader.
	 * 
	 * @param lvl
	 *            the level to load.
	 */
	public MapLoader(int lvl) {
		scene = null;
		mapLoader = new GraphicsUtil();
		// The loaded flag is static, so creating a new loader clears it for every reader.
		loaded = false;
		level = lvl;
		// The constructor loads the map synchronously; run loads it again from scratch.
		loadMap(lvl);
		initialize();
	}

	/**
	 * Load the map of the specified level.
	 * 
	 * @param lvl
	 *            the level to load.
	 */
	private void loadMap(int lvl) {
		AngelGameCanvas.loadProgress = 0;

		// Memory is collected before the old map is replaced so the new stage can be allocated.
		System.gc();

		scene = mapLoader.loadStage("map" + lvl + ".bin", lvl);

		AngelGameCanvas.loadProgress = 20;
		GameMidlet.engine.repaint();
		GameMidlet.engine.serviceRepaints();

		// Create the walker if the map does not have one yet
		if (scene.overlay == null) {
			// A default walker is built from the legacy sprite format.
			scene.overlay = new Walker(new SpriteData("magic.png", "magic.bin"));
		}

		scene.overlay.hasOffsets = true;
		scene.overlay.visible = false;

		AngelGameCanvas.loadProgress = 30;
		GameMidlet.engine.repaint();
		GameMidlet.engine.serviceRepaints();
	}

	/**
	 * Initialize all of the map stuff.
	 * 
	 */
	private void initialize() {
		// The height map must exist, zeroed, before the map builders below add to it.
		scene.heightMap = new int[scene.rowCount][scene.colCount];

		scene.computeFaceVisibility();
		scene.updateHeightMap();
		scene.computeScreenCoords();

		AngelGameCanvas.loadProgress = 40;
		GameMidlet.engine.repaint();
		GameMidlet.engine.serviceRepaints();

		AngelGameCanvas.loadProgress = 50;
		GameMidlet.engine.repaint();
		GameMidlet.engine.serviceRepaints();

		scene.renderMapImage();

		AngelGameCanvas.loadProgress = 60;
		GameMidlet.engine.repaint();
		GameMidlet.engine.serviceRepaints();

		scene.loadAnimatedTiles();

		AngelGameCanvas.loadProgress = 70;
		GameMidlet.engine.repaint();
		GameMidlet.engine.serviceRepaints();

		// The cell buckets come last: they read the heights and edge masks built above.
		scene.buildCellBuckets();

		AngelGameCanvas.loadProgress = 80;
		GameMidlet.engine.repaint();
		GameMidlet.engine.serviceRepaints();

		AngelGameCanvas.loadProgress = 100;
	}

	public final void run() {
		loadMap(level);
		initialize();
		// Loaded is set only after initialize has finished and progress has reached 100.
		loaded = true;
	}
}
