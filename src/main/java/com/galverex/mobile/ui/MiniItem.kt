package com.galverex.mobile.ui
