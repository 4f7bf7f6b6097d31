package unnamed;

/**
 * Этот класс моделирует компонент и управление звуком в игре
 * Здесь манипулирует каждым аудио
 */
public final class SoundManager {

    /**
     * Наименования звуков
     */
    public final String[] fileNames =
            {"RocketPowerUp.amr", "Explosion1.amr", "GrenBounce.amr",
                    "Throwrelease.amr", "Teleport.amr", "wormsapoc01.mid"};
    /**
     * Создаем массив для работы с аудио
     */
    public SoundBase[] sounds = new SoundBase[6];
    /**
     * Звук, ожидающий воспроизведения
     */
    public SoundBase currentSound;
    public int currentIndex = -1;
    public int playCounter;
    public int lastPlayedCount;

    /**
     * Метод, инициализирующий работу со всеми аудио, анализирует, совместим ли проигрыватель с медиа-платформой Java-а
     * Если да - переходит к загрузке звуков
     */
    public final void init() {
        try {
            // Checks that the media API is present. If it is missing, the exception is swallowed
            // and every slot stays null.
            Class.forName("javax.microedition.media.Player");
            Class.forName("javax.microedition.media.Manager");
            loadSounds();
        } catch (Exception ignored) {
        }
    }

    /**
     * Метод проходится по всем аудио, загружает их и задаёт громкость 100
     */
    private void loadSounds() {
        // The first five files use mode 0x2; the last one, the .mid file, uses mode 0x1. setVolume
        // below needs all six slots filled.
        for (int i = 0; i < fileNames.length - 1; i++) {
            sounds[i] = new SoundPlayer(fileNames[i], (byte) 0x2);
        }
        sounds[5] = new SoundPlayer(fileNames[5], (byte) 0x1);
        for (int i = 0; i < fileNames.length; i++) {
            sounds[i].setVolume(100);
        }
    }

    /**
     * Метод проигрывает звук, соответствующий идентификатору события
     */
    public final void play(int soundID) {
        // Event IDs share slots, e.g. 2 and 7 both play slot 1. IDs not listed here play nothing.
        switch (soundID) {
            case 0:
                playSound(sounds[0]);
                break;
            case 1:
            case 14:
                playSound(sounds[3]);
                break;
            case 2:
            case 7:
                playSound(sounds[1]);
                break;
            case 5:
            case 6:
            case 10:
                playSound(sounds[2]);
                break;
            case 19:
                playSound(sounds[4]);
                break;
            case 23:
                playSound(sounds[5]);
                break;
        }
    }

    /**
     * Проверка всех 6 звуков: если хоть 1 играет, то true
     *
     * @return играет ли какой-либо звук
     */
    private boolean anySoundPlaying() {
        for (int i = 0; i < 6; i++) {
            if ((sounds[i] != null) && (sounds[i].isPlaying())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Поиск играющего звука
     *
     * @return индекс играющего звука или -1
     */
    public final int findPlayingIndex() {
        for (int i = 0; i < 6; i++) {
            if ((sounds[i] != null) && (sounds[i].isPlaying())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Проверка, играет ли сейчас звук, соответствующий идентификатору события.
     *
     * @param soundID the ID of the sound to check.
     * @return true if the sound is currently playing or the ID is unknown; otherwise, false.
     */
    public final boolean isPlaying(int soundID) {
        // Unknown IDs report true. IDs 9 and 11 are checked here but play nothing in play().
        boolean isPlaying = true;

        switch (soundID) {
            case 0:
            case 11:
                isPlaying = sounds[0] != null && sounds[0].isPlaying();
                break;
            case 1:
            case 14:
                isPlaying = sounds[3] != null && sounds[3].isPlaying();
                break;
            case 2:
            case 7:
                isPlaying = sounds[1] != null && sounds[1].isPlaying();
                break;
            case 5:
            case 6:
            case 9:
            case 10:
                isPlaying = sounds[2] != null && sounds[2].isPlaying();
                break;
            case 19:
                isPlaying = sounds[4] != null && sounds[4].isPlaying();
                break;
            case 23:
                isPlaying = sounds[5] != null && sounds[5].isPlaying();
                break;
        }

        return isPlaying;
    }

    /**
     * Запускает звук, если ничего не играет и нет другого ожидающего звука.
     *
     * @param song звук
     */
    private void playSound(SoundBase song) {
        if (song == null) {
            return;
        }
        // If any of the audio files are currently playing, do not queue up any
        // additional sounds.
        if (anySoundPlaying()) {
            return;
        }
        // Another sound is waiting to be played.
        if ((currentSound != null) && (currentSound != song)) {
            return;
        }

        int elapsedRequests;

        // Plays only while playCounter is not behind lastPlayedCount.
        if ((elapsedRequests = playCounter - lastPlayedCount) >= 0) {
            song.play();
            if (song == currentSound) {
                currentSound = null;
            }
        }
    }

    /**
     * Stops every sound and drops the one waiting to play.
     */
    public final void stopAll() {
        currentSound = null;
        for (int i = 0; i < 6; i++) {
            if (sounds[i] != null) {
                sounds[i].stop();
            }
        }
    }

    public final void updateAndPlay(int soundID) {
        // Updates every player before starting the new sound.
        updateAll();
        play(soundID);
    }

    public final void updateAll() {
        try {
            for (int i = 0; i < 6; i++) {
                if (sounds[i] != null) {
                    sounds[i].update();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void requestPlay() {
        // Each call bumps the counter. If a sound is still playing, the counter is recorded;
        // otherwise the pending sound, if any, is retried.
        playCounter++;
        if (anySoundPlaying()) {
            lastPlayedCount = playCounter;
        } else if (currentSound != null) {
            playSound(currentSound);
        }
    }

}
