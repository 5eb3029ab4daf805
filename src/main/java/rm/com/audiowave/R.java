package rm.com.audiowave;

public final class R {
  private R() {}

  public static final class attr {
    public static final int animateExpansion = 0x7f04003c;
    public static final int chunkHeight = 0x7f040104;
    public static final int chunkRadius = 0x7f040105;
    public static final int chunkSpacing = 0x7f040106;
    public static final int chunkWidth = 0x7f040107;
    public static final int minChunkHeight = 0x7f04033d;
    public static final int progress = 0x7f0403b3;
    public static final int waveColor = 0x7f04050e;

    private attr() {}
  }

  public static final class styleable {
    public static final int[] AudioWaveView =
        new int[] {
          0x7f04003c,
          0x7f040104,
          0x7f040105,
          0x7f040106,
          0x7f040107,
          0x7f04033d,
          0x7f0403b3,
          0x7f04050e,
        };
    public static final int AudioWaveView_animateExpansion = 0;
    public static final int AudioWaveView_chunkHeight = 1;
    public static final int AudioWaveView_chunkRadius = 2;
    public static final int AudioWaveView_chunkSpacing = 3;
    public static final int AudioWaveView_chunkWidth = 4;
    public static final int AudioWaveView_minChunkHeight = 5;
    public static final int AudioWaveView_progress = 6;
    public static final int AudioWaveView_waveColor = 7;

    private styleable() {}
  }
}
