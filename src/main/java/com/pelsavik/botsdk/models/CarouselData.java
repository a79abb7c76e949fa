package com.pelsavik.botsdk.models;

import java.util.List;

/**
 * The cards of a carousel and, when the bot sends one, the style they are shown in.
 */
public class CarouselData {

    private List<CarousalCardModel> carousalCardModel;
    private CarousalStyleConfigModel carousalStyleConfigModel;

    public List<CarousalCardModel> getCarousalCardModel() {
        return carousalCardModel;
    }

    public void setCarousalCardModel(List<CarousalCardModel> carousalCardModel) {
        this.carousalCardModel = carousalCardModel;
    }

    public CarousalStyleConfigModel getCarousalStyleConfigModel() {
        return carousalStyleConfigModel;
    }

    public void setCarousalStyleConfigModel(CarousalStyleConfigModel carousalStyleConfigModel) {
        this.carousalStyleConfigModel = carousalStyleConfigModel;
    }
}
