package com.obvetia.photoupdate.altramax.app_activities

import androidx.appcompat.app.AppCompatActivity

// The screen that PermissionActivity hands on to once storage and camera access is there.
class MainActivity : AppCompatActivity()
