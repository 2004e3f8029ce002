package com.evvirix.adnavplayer.playback

/** The pictogram of a road-sign row; sent as its name in lowercase ("fuel"). */
enum class RoadIcon {
    FUEL, MUSEUM, HOSPITAL, PHARMACY, PARKING, FOOD, HOTEL, SHOP, MALL, BANK, SCHOOL, MOSQUE, PARK,
    AIRPORT, BUS, TRAIN, REPAIR, WARNING, INFO, TOILET, WIFI,
}
