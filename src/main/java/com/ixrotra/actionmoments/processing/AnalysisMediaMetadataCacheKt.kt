package com.ixrotra.actionmoments.processing
