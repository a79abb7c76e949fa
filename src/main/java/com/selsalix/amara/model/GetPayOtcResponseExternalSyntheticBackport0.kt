package com.selsalix.amara.model
