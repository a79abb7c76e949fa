package com.selsalix.amara

/*
* To notify that plans tab has been selected */
class ShopPlansTabSelectionEvent {
}
