package com.example.ocr
