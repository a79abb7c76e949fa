package com.selsalix.amara

/*
* To notify that devices tab has been selected */
class ShopDevicesTabSelectionEvent {
}
