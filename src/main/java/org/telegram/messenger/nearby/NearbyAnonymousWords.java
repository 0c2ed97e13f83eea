/*
 * Turns a hex string into a Russian two-word pseudonym whose adjective agrees in gender with its
 * noun. generate parses two 32-bit chunks of the hex, reduces them to a noun index and an
 * adjective index, and packs both into one combined index. at unpacks that index and joins the
 * words. The three static tables are shared by both methods and must stay in step for the index
 * arithmetic to remain in range. The same input yields the same name on every call.
 */
package org.telegram.messenger.nearby;

/**
 * Deterministic hex string → "Лихой Ёжик" style pseudonym.
 *
 * <p>Wordlist = 48 adjectives × 88 nouns = 4224 combinations.
 */
public abstract class NearbyAnonymousWords {
    /**
     * Each row holds the masculine, feminine and neuter forms in that order, so a GENDER value of
     * 0 to 2 selects the column directly. Adding or removing rows changes ADJECTIVES.length and so
     * shifts the names produced for every input.
     */
    private static final String[][] ADJECTIVES = {
            {"Лихой", "Лихая", "Лихое"},
            {"Добрый", "Добрая", "Доброе"},
            {"Тихий", "Тихая", "Тихое"},
            {"Смелый", "Смелая", "Смелое"},
            {"Весёлый", "Весёлая", "Весёлое"},
            {"Ловкий", "Ловкая", "Ловкое"},
            {"Сонный", "Сонная", "Сонное"},
            {"Мудрый", "Мудрая", "Мудрое"},
            {"Быстрый", "Быстрая", "Быстрое"},
            {"Звёздный", "Звёздная", "Звёздное"},
            {"Нежный", "Нежная", "Нежное"},
            {"Лесной", "Лесная", "Лесное"},
            {"Яркий", "Яркая", "Яркое"},
            {"Шустрый", "Шустрая", "Шустрое"},
            {"Северный", "Северная", "Северное"},
            {"Любопытный", "Любопытная", "Любопытное"},
            {"Красный", "Красная", "Красное"},
            {"Оранжевый", "Оранжевая", "Оранжевое"},
            {"Жёлтый", "Жёлтая", "Жёлтое"},
            {"Зелёный", "Зелёная", "Зелёное"},
            {"Голубой", "Голубая", "Голубое"},
            {"Синий", "Синяя", "Синее"},
            {"Фиолетовый", "Фиолетовая", "Фиолетовое"},
            {"Белый", "Белая", "Белое"},
            {"Чёрный", "Чёрная", "Чёрное"},
            {"Серый", "Серая", "Серое"},
            {"Розовый", "Розовая", "Розовое"},
            {"Бирюзовый", "Бирюзовая", "Бирюзовое"},
            {"Лиловый", "Лиловая", "Лиловое"},
            {"Малиновый", "Малиновая", "Малиновое"},
            {"Золотой", "Золотая", "Золотое"},
            {"Серебряный", "Серебряная", "Серебряное"},
            {"Янтарный", "Янтарная", "Янтарное"},
            {"Изумрудный", "Изумрудная", "Изумрудное"},
            {"Лазурный", "Лазурная", "Лазурное"},
            {"Коралловый", "Коралловая", "Коралловое"},
            {"Солнечный", "Солнечная", "Солнечное"},
            {"Лунный", "Лунная", "Лунное"},
            {"Отважный", "Отважная", "Отважное"},
            {"Дружелюбный", "Дружелюбная", "Дружелюбное"},
            {"Уютный", "Уютная", "Уютное"},
            {"Бодрый", "Бодрая", "Бодрое"},
            {"Искристый", "Искристая", "Искристое"},
            {"Лучистый", "Лучистая", "Лучистое"},
            {"Радостный", "Радостная", "Радостное"},
            {"Спокойный", "Спокойная", "Спокойное"},
            {"Забавный", "Забавная", "Забавное"},
            {"Задорный", "Задорная", "Задорное"}
    };

    /** Nouns (animals, fruits, vegetables, fish), 88 entries. */
    private static final String[] NOUNS = {
            "Ёжик", "Лама", "Барсук", "Лиса", "Енот", "Панда", "Кот", "Сова",
            "Бобр", "Коала", "Лис", "Белка", "Тюлень", "Выдра", "Пингвин", "Капибара",
            "Яблоко", "Груша", "Апельсин", "Мандарин", "Банан", "Ананас", "Персик", "Абрикос",
            "Слива", "Вишня", "Черешня", "Лимон", "Лайм", "Грейпфрут", "Помело", "Манго",
            "Киви", "Гранат", "Хурма", "Папайя", "Айва", "Нектарин", "Инжир", "Кокос",
            "Огурец", "Помидор", "Морковь", "Тыква", "Кабачок", "Баклажан", "Редис", "Свёкла",
            "Капуста", "Брокколи", "Артишок", "Патиссон", "Картофель", "Батат", "Репа", "Редька",
            "Сельдерей", "Фенхель", "Шпинат", "Пастернак", "Кукуруза", "Спаржа", "Перец", "Горошек",
            "Лосось", "Форель", "Судак", "Окунь", "Щука", "Карп", "Сазан", "Карась",
            "Лещ", "Налим", "Сом", "Тунец", "Треска", "Камбала", "Скумбрия", "Сардина",
            "Сельдь", "Осётр", "Белуга", "Стерлядь", "Горбуша", "Кета", "Палтус", "Дорада"
    };

    /**
     * Per-noun grammatical gender, indexed alongside {@link #NOUNS}:
     * 0 = masculine, 1 = feminine, 2 = neuter. The value selects the
     * matching adjective form within an {@link #ADJECTIVES} row.
     */
    private static final int[] GENDER = {
            0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1,  //  0-15 Ёжик…Капибара
            2, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2,  // 16-31 Яблоко…Манго
            2, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1,  // 32-47 Киви…Свёкла
            1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0,  // 48-63 Капуста…Горошек
            0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1,  // 64-79 Лосось…Сардина
            1, 0, 1, 1, 1, 1, 0, 1                           // 80-87 Сельдь…Дорада
    };

    /**
     * Resolve an index (taken modulo {@code 48*88}) to a Russian pseudonym.
     * Total combinations: 4224.
     */
    public static String at(int index) {
        // floorMod keeps negative indexes in 0..4223. For example, -1 becomes 4223, which gives
        // nounIdx 87 and adjIdx 47, so the result is "Задорная Дорада".
        int safe = Math.floorMod(index, ADJECTIVES.length * NOUNS.length);
        // Since safe is below 88*48, dividing by 48 yields a noun index from 0 to 87.
        int nounIdx = safe / ADJECTIVES.length;
        // Because 4224 is a multiple of 48, reducing index here gives the same value as safe % 48.
        // For example, index 100 gives safe 100, nounIdx 2 (Барсук, masculine) and adjIdx 4, so
        // the result is "Весёлый Барсук".
        int adjIdx = Math.floorMod(index, ADJECTIVES.length);
        // GENDER needs one entry per noun, or this lookup throws ArrayIndexOutOfBoundsException.
        return ADJECTIVES[adjIdx][GENDER[nounIdx]] + " " + NOUNS[nounIdx];
    }

    /**
     * Deterministic mapping: hex first 8 chars pick the noun (0..87),
     * next 8 chars pick the adjective (0..47).
     */
    public static String generate(String pubkeyHex) {
        // The input needs at least 16 characters, or substring throws
        // StringIndexOutOfBoundsException; non-hex characters make parseLong throw
        // NumberFormatException. Eight hex digits reach 0xFFFFFFFF, which overflows int but fits
        // in long.
        long nounVal = Long.parseLong(pubkeyHex.substring(0, 8), 16);
        long adjVal = Long.parseLong(pubkeyHex.substring(8, 16), 16);
        // The modulo brings the 32-bit values down to the table sizes.
        int nounIdx = (int) (nounVal % NOUNS.length);
        int adjIdx = (int) (adjVal % ADJECTIVES.length);
        // Packing with the noun first matches how at unpacks the index. The largest result is
        // 87*48+47 = 4223, which floorMod leaves unchanged. For example, "0000005A00000031" gives
        // 90 % 88 = 2 and 49 % 48 = 1, so at(97) returns "Добрый Барсук".
        return at(nounIdx * ADJECTIVES.length + adjIdx);
    }
}
