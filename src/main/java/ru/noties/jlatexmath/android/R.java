package ru.noties.jlatexmath.android;

public final class R {

    private R() {

    }

    public static final class attr {
        public static final int jlmv_alignHorizontal = 2130968819;
        public static final int jlmv_alignVertical = 2130968820;
        public static final int jlmv_background = 2130968821;
        public static final int jlmv_latex = 2130968822;
        public static final int jlmv_textColor = 2130968823;
        public static final int jlmv_textSize = 2130968824;

        private attr() {

        }
    }

    public static final class id {
        public static final int center = 2131296384;
        public static final int end = 2131296429;
        public static final int start = 2131296675;

        private id() {

        }
    }

    public static final class styleable {
        public static final int[] JLatexMathView = {2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824};
        public static final int JLatexMathView_jlmv_alignHorizontal = 0;
        public static final int JLatexMathView_jlmv_alignVertical = 1;
        public static final int JLatexMathView_jlmv_background = 2;
        public static final int JLatexMathView_jlmv_latex = 3;
        public static final int JLatexMathView_jlmv_textColor = 4;
        public static final int JLatexMathView_jlmv_textSize = 5;

        private styleable() {

        }
    }
}
