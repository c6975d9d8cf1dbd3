/*
 * Groups the four home-page sections, each its own static nested type. Banner, Elite and Special
 * each hold a list of entries built from an image address and a link. Elite's entries also carry a
 * name and two prices, and Special's their own title. CarService holds one Detail with three fixed
 * tile slots. Each section, and each list inside it, stays null until its setter runs, so readers
 * must check every level.
 */
package com.prisavel.app.car.entity;

import java.util.List;

/**
 * The four sections of the home page (telematicsBizAction.queryResLevelModelByComRelOut):
 * OutHomeBanner, OutHomeBoutique (elite), OutHomeCarOwner (car service) and OutHomeSpecial.
 */
public class HomeRecommendation {

    /**
     * Any of these four may be null. A caller walking getBanner().getDetails() must check both
     * levels.
     */
    private Banner banner;

    private Elite elite;

    private CarService carService;

    private Special special;

    public Banner getBanner() {
        return banner;
    }

    public void setBanner(Banner banner) {
        this.banner = banner;
    }

    public Elite getElite() {
        return elite;
    }

    public void setElite(Elite elite) {
        this.elite = elite;
    }

    public CarService getCarService() {
        return carService;
    }

    public void setCarService(CarService carService) {
        this.carService = carService;
    }

    public Special getSpecial() {
        return special;
    }

    public void setSpecial(Special special) {
        this.special = special;
    }

    /**
     * The only section without a title: just an ordered list of image-and-link entries.
     */
    public static class Banner {

        /**
         * The list is stored as given, so later changes by the caller show through, and it is null
         * until setDetails runs.
         */
        private List<Detail> details;

        public List<Detail> getDetails() {
            return details;
        }

        public void setDetails(List<Detail> details) {
            this.details = details;
        }

        public static class Detail {

            /**
             * seq defaults to 0, so entries never given a value all share position 0.
             */
            private int seq;

            private String imageUrl;

            private String openUrl;

            public void setSeq(int seq) {
                this.seq = seq;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public void setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
            }

            public String getOpenUrl() {
                return openUrl;
            }

            public void setOpenUrl(String openUrl) {
                this.openUrl = openUrl;
            }
        }
    }

    /**
     * Titled section with a moreUrl link and a list of goods entries. Each entry adds a name and
     * two prices to the image and link that a banner entry has.
     */
    public static class Elite {

        private String title;

        private String moreUrl;

        private List<Detail> details;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMoreUrl() {
            return moreUrl;
        }

        public void setMoreUrl(String moreUrl) {
            this.moreUrl = moreUrl;
        }

        public List<Detail> getDetails() {
            return details;
        }

        public void setDetails(List<Detail> details) {
            this.details = details;
        }

        public static class Detail {

            private int seq;

            private String imageUrl;

            private String openUrl;

            private String name;

            /**
             * sellPrice and originalPrice are independent doubles, and nothing here checks that
             * sellPrice is not above originalPrice.
             */
            private double sellPrice;

            /**
             * As doubles, prices are stored in binary, so a value such as 0.1 is not exact. Format
             * to two decimals before showing it.
             */
            private double originalPrice;

            public void setSeq(int seq) {
                this.seq = seq;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public void setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
            }

            public String getOpenUrl() {
                return openUrl;
            }

            public void setOpenUrl(String openUrl) {
                this.openUrl = openUrl;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public double getSellPrice() {
                return sellPrice;
            }

            public void setSellPrice(double sellPrice) {
                this.sellPrice = sellPrice;
            }

            public double getOriginalPrice() {
                return originalPrice;
            }

            public void setOriginalPrice(double originalPrice) {
                this.originalPrice = originalPrice;
            }
        }
    }

    /**
     * Unlike the list sections, holds a single Detail, so the layout always has exactly three
     * slots, though each may be null.
     */
    public static class CarService {

        private String title;

        private Detail detail;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Detail getDetail() {
            return detail;
        }

        public void setDetail(Detail detail) {
            this.detail = detail;
        }

        /**
         * Three tiles: one on the left, two stacked on the right.
         */
        public static class Detail {

            /**
             * Each tile is a title, image and link triple, named by its position: left, rightUp,
             * rightDown.
             */
            private String leftTitle;

            private String leftImage;

            private String leftOpenUrl;

            private String rightUpTitle;

            private String rightUpImage;

            private String rightUpOpenUrl;

            private String rightDownTitle;

            private String rightDownImage;

            private String rightDownOpenUrl;

            public void setLeftTitle(String leftTitle) {
                this.leftTitle = leftTitle;
            }

            public String getLeftImage() {
                return leftImage;
            }

            public void setLeftImage(String leftImage) {
                this.leftImage = leftImage;
            }

            public String getLeftOpenUrl() {
                return leftOpenUrl;
            }

            public void setLeftOpenUrl(String leftOpenUrl) {
                this.leftOpenUrl = leftOpenUrl;
            }

            public void setRightUpTitle(String rightUpTitle) {
                this.rightUpTitle = rightUpTitle;
            }

            public String getRightUpImage() {
                return rightUpImage;
            }

            public void setRightUpImage(String rightUpImage) {
                this.rightUpImage = rightUpImage;
            }

            public String getRightUpOpenUrl() {
                return rightUpOpenUrl;
            }

            public void setRightUpOpenUrl(String rightUpOpenUrl) {
                this.rightUpOpenUrl = rightUpOpenUrl;
            }

            public void setRightDownTitle(String rightDownTitle) {
                this.rightDownTitle = rightDownTitle;
            }

            public String getRightDownImage() {
                return rightDownImage;
            }

            public void setRightDownImage(String rightDownImage) {
                this.rightDownImage = rightDownImage;
            }

            public String getRightDownOpenUrl() {
                return rightDownOpenUrl;
            }

            public void setRightDownOpenUrl(String rightDownOpenUrl) {
                this.rightDownOpenUrl = rightDownOpenUrl;
            }
        }
    }

    /**
     * Titled list section whose entries each have their own title as well as an image and a link.
     */
    public static class Special {

        private String title;

        private List<Detail> details;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<Detail> getDetails() {
            return details;
        }

        public void setDetails(List<Detail> details) {
            this.details = details;
        }

        public static class Detail {

            /**
             * Defaults to 0 when never set, like the seq of the other detail types.
             */
            private int seq;

            private String title;

            private String imageUrl;

            private String openUrl;

            public void setSeq(int seq) {
                this.seq = seq;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public void setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
            }

            public String getOpenUrl() {
                return openUrl;
            }

            public void setOpenUrl(String openUrl) {
                this.openUrl = openUrl;
            }
        }
    }
}
